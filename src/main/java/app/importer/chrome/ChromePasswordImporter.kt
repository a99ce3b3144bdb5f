package app.importer.chrome

import app.data.entity.FingerprintRow
import app.passport.transfer.PasswordCursorReader
import app.util.Logger
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.MainDBHelper
import cn.jalnevan.passport.db.room.structures.Passwords
import com.github.promeg.pinyinhelper.Pinyin
import de.siegmar.fastcsv.reader.CsvReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.util.Date
import java.util.Locale

class ChromePasswordImporter : PasswordImportSource
{
	@JvmField
	val passwords = HashSet<Passwords>()

	override fun iterator(): Iterator<Passwords> =
		passwords.iterator()

	override fun importFrom(stream: InputStream)
	{
		try
		{
			CsvReader()
				.parse(InputStreamReader(stream))
				.use {
					while (true)
					{
						// nextRow returns null once the input is exhausted, which ends the loop.
						val nextLine = it.nextRow() ?: break
						val row = Passwords().apply {
							name = nextLine.getField(0)
							user = nextLine.getField(2)
							pw = nextLine.getField(3)
							// A null name throws here, outside the per-row catch, so it aborts the
							// whole import.
							alphabet = Pinyin.toPinyin(name!!.uppercase(Locale.getDefault()), "").uppercase(Locale.getDefault())
							lastModifiedTime = Date(System.currentTimeMillis())
							time = Date(System.currentTimeMillis())
							saved_from = "chrome"
						}
						val existing = PassportApp.database.passportDao()
							.findOneByNameAndUser(row.name, row.user)
						// Failures from this point only skip the current line, and importing goes
						// on.
						try
						{
							val result = existing ?: run {
								PasswordCursorReader().normalize(row)
								passwords.add(row)
								// Re-reads the stored row so that its _id can be used as the
								// fingerprint sequence.
								PassportApp.database.passportDao().findOneByNameAndUser(row.name, row.user)
							}

							// Column 1 holds the site URL; entries without a scheme are stored as domain:// links
							val finger = FingerprintRow().apply {
								sequence = result._id
								// A malformed URL makes URI throw, so this line gets no
								// fingerprint.
								label = when (URI(nextLine.getField(1)).scheme)
								{
									null -> "domain://"
									else -> ""
								} + nextLine.getField(1)
							}
							// Creates and syncs only when this sequence has no fingerprint with
							// the same label.
							if (PassportApp.database.sso()
									.findAllBySequence(finger.sequence).find {
										it.label == finger.label
									} == null
							)
							{
								PassportApp.database.sso().create(finger)
								MainDBHelper.updateLastUpdateAndSync(PassportApp.database)
							}
						}
						catch (e: Exception)
						{
							e.printStackTrace()
						}
					}
				}
		}
		catch (e: Exception)
		{
			Logger.getInstance(e, "Error occurred while amalgamating chrome passwords.")
			// Rows already added to passwords before the failure stay there.
			throw IllegalArgumentException()
		}
	}
}
