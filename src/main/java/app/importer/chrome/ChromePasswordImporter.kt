package app.importer.chrome

import app.data.entity.Url
import app.passport.transfer.PasswordCursorReader
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.db.MainDBHelper
import cn.jalnevan.passport.db.room.structures.Passwords
import common.text.core.pinyin.PinyinConverter
import de.siegmar.fastcsv.reader.CsvReader
import support.logging.core.Logger
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.util.Date
import java.util.Locale

class ChromePasswordImporter : PasswordImportSource
{
	@JvmField
	val passwords = HashSet<Passwords>()

	override fun iterator(): MutableIterator<Passwords> =
		passwords.iterator()

	override fun importFrom(stream: InputStream)
	{
		try
		{
			// Chrome's export starts with the header line name,url,username,password.
			CsvReader().apply { setContainsHeader(true) }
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
							alphabet = PinyinConverter.toPinyin(name!!.uppercase(Locale.getDefault()), "").uppercase(Locale.getDefault())
							lastModifiedTime = Date(System.currentTimeMillis())
							time = Date(System.currentTimeMillis())
							saved_from = "chrome"
						}
						val existing = PassportApp.database.passwordDao
							.findByNameAndUser(row.name, row.user)
						// Failures from this point only skip the current line, and importing goes
						// on.
						try
						{
							val result = existing ?: run {
								PasswordCursorReader().normalize(row)
								passwords.add(row)
								// Stored now; the stored row's _id is the url row's passId.
								row._id = PassportApp.database.passwordDao.insertAndGetId(row).toInt()
								PassportApp.database.passwordDao.findByNameAndUser(row.name, row.user)
							}

							// Column 1 holds the site URL; entries without a scheme are stored as domain:// links
							val urlRow = Url().apply {
								passId = result._id
								// A malformed URL makes URI throw, so this line gets no
								// url row.
								url = when (URI(nextLine.getField(1)).scheme)
								{
									null -> "domain://"
									else -> ""
								} + nextLine.getField(1)
							}
							// Creates and syncs only when this password has no url row with
							// the same url.
							if (PassportApp.database.urlDao
									.findByPassId(urlRow.passId).find {
										it.url == urlRow.url
									} == null
							)
							{
								PassportApp.database.urlDao.insert(urlRow)
								MainDBHelper.updateLastUpdateAndSync(PassportApp.database)
							}
						}
						catch (e: Exception)
						{
							e.printStackTrace()
						}
					}
					// An empty file has no header line: a Chrome export it is not, so the import fails.
					requireNotNull(it.header)
				}
		}
		catch (e: Exception)
		{
			Logger.error(e, "Error occurred while amalgamating chrome passwords.")
			// Rows already added to passwords before the failure stay there.
			throw IllegalArgumentException()
		}
	}
}
