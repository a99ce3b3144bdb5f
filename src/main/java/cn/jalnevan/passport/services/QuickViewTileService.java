/*
 * Quick-settings tile that, once the device is unlocked, starts a background service which runs a
 * password search entirely through notifications. The service registers a broadcast receiver for
 * its own action strings, clears the held key and posts a prompt with a reply field. A reply sends
 * a "search" broadcast whose text is matched against entry names, and each match is posted as a
 * grouped notification with copy actions. A copy action puts the value on the clipboard, posts a
 * confirmation and stops the service; swiping a notification sends "removed", which also stops it,
 * and stopping unregisters the receiver, clears the key and cancels the search notifications.
 */
package cn.jalnevan.passport.services;

import com.mcxiaoke.next.utils.StringUtils;
import support.logging.core.Logger;
import common.otp.base.OtpGenerator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.TileService;

import app.util.NotificationHelper;
import cn.jalnevan.passport.PassportApp;
import cn.jalnevan.passport.R;
import cn.jalnevan.passport.db.PassportDatabaseWrapper;
import cn.jalnevan.passport.db.room.structures.Passwords;

import java.util.List;

public class QuickViewTileService extends TileService {
	@Override
	public void onClick() {
		super.onClick();
		// unlockAndRun asks the user to unlock the device first, so the service and its password
		// notifications only start on an unlocked device.
		unlockAndRun(() -> startService(new Intent(this, QuickViewService.class)));
	}
	
	public static class QuickViewService extends Service {
		public ActionReceiver receiver = new ActionReceiver();
		public CancellationSignal cancellationSignal = new CancellationSignal();
		/**
		 * Starts at 256 and grows by one per result notification. It is both that notification's
		 * id and its PendingIntent request code, so the copy intents of different entries stay
		 * distinct and FLAG_UPDATE_CURRENT does not overwrite one entry's extras with another's.
		 */
		public int requestCode = 256;
		public final OtpGenerator totpGenerator = new OtpGenerator();
		
		public PendingIntent createActionIntent(String action) {
			// The request code is 0 for every action, but the PendingIntents still differ because
			// their action strings differ; setPackage keeps the broadcast inside this app.
			return PendingIntent.getBroadcast(this, 0, new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		public final void clearNotifications() {
			NotificationManager notifyMan = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			for (StatusBarNotification n : notifyMan.getActiveNotifications()) {
				// compare the notification's own group name, not the composite status bar group key
				String group = n.getNotification().getGroup();
				if ("cn.jalnevan.passport.SEARCH_RESULT".equals(group) || "cn.jalnevan.passport.VIEW_DETAIL".equals(group)) {
					NotificationHelper.Notifier.cancelNotification(this, n.getId());
				}
			}
			// Ids 256 (prompt or no-result notice) and 152 (result summary) are also cancelled by
			// id; the clipboard confirmation, id 153, is not cancelled here.
			NotificationHelper.Notifier.cancelNotification(this, 256);
			NotificationHelper.Notifier.cancelNotification(this, 152);
		}
		
		public final void showSearchResults(String query) {
			// Wraps the query in percent signs for a substring match, so "mail" becomes "%mail%";
			// each %% in the format yields one literal percent sign.
			List<Passwords> passwords = PassportApp.database.getPasswordDao().findByName(String.format("%%%s%%", query));
			if (passwords.size() > 0) {
				// Group summary under the fixed id 152, so a new search replaces the previous
				// summary.
				Notification.Builder resultBuilder = new Notification.Builder(QuickViewService.this)
						.setContentTitle("搜索结果")
						.setContentText(String.format("共 %d 个项目", passwords.size()))
						.setSmallIcon(R.drawable.ic_border_color_black_24dp)
						.setGroup("cn.jalnevan.passport.SEARCH_RESULT")
						.setDeleteIntent(createDeleteIntent())
						.setGroupSummary(true);
				// Notification channels exist only from Android O, so the channel id is set only
				// there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					resultBuilder.setChannelId("quick_view");
				}
				NotificationHelper.Notifier.showNotification(resultBuilder.build(), 152, QuickViewService.this);
				for (Passwords password : passwords) {
					Notification.Builder builder = new Notification.Builder(QuickViewService.this)
							.setContentTitle(password.name)
							.setSmallIcon(R.drawable.ic_border_color_black_24dp)
							.setAutoCancel(true)
							.setGroup("cn.jalnevan.passport.SEARCH_RESULT")
							.setDeleteIntent(createDeleteIntent())
							.setSortKey(password.alphabet)
							.setSubText(password.url);
					// An alias of -1 marks an entry with its own credentials, which gets copy
					// actions. Any other value is the id of the entry it logs in with, and that
					// entry's name becomes the content text.
					if (password.alias == -1) {
						// All actions of one entry share requestCode and are told apart by their
						// action strings; the value to copy travels in the "name" extra.
						PendingIntent ui = PendingIntent.getBroadcast(QuickViewService.this, requestCode, new Intent("action_user").setPackage(getPackageName()).putExtra("name", password.user), PendingIntent.FLAG_UPDATE_CURRENT);
						Notification.Action user = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_content_copy_teal_500_24dp), "复制用户名", ui).build();
						PendingIntent pi = PendingIntent.getBroadcast(QuickViewService.this, requestCode, new Intent("action_pw").setPackage(getPackageName()).putExtra("name", password.pw), PendingIntent.FLAG_UPDATE_CURRENT);
						Notification.Action pw = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_content_copy_teal_500_24dp), "复制密码", pi).build();
						builder.addAction(user)
								.setContentText(password.user)
								.addAction(pw);
						String hotp = password.hotp;
						// The extra code action is added only when hotp is non-empty; the intent
						// carries the stored hotp value, and the receiver turns it into a code.
						if (StringUtils.isNotEmpty(hotp)) {
							PendingIntent hi = PendingIntent.getBroadcast(QuickViewService.this, requestCode, new Intent("action_hotp").setPackage(getPackageName()).putExtra("name", hotp), PendingIntent.FLAG_UPDATE_CURRENT);
							Notification.Action hotpAction = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_content_copy_teal_500_24dp), "复制两步验证码", hi).build();
							builder.addAction(hotpAction);
						}
					} else {
						builder.setContentText(String.format("使用 %s 登录", PassportApp.database.getPasswordDao().findById(password.alias).name));
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						builder.setChannelId("quick_view");
					}
					// Post-increment: the first result gets id 256, the same id as the prompt, so
					// it replaces the prompt.
					NotificationHelper.Notifier.showNotification(builder.build(), requestCode++, QuickViewService.this);
				}
			} else {
				// With no match, a notice under id 256 carries a fresh reply field, so the user
				// can search again without restarting the service.
				RemoteInput replyInput = new RemoteInput.Builder("reply").setLabel("搜索").build();
				Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_search_black_24dp), "重新搜索", createActionIntent("search"))
						.addRemoteInput(replyInput).setAllowGeneratedReplies(true).build();
				Notification.Builder rebuild = new Notification.Builder(QuickViewService.this)
						.setContentTitle("搜索无结果")
						.setContentText("没有找到含有该关键词的条目")
						.setSmallIcon(R.drawable.ic_border_color_black_24dp)
						.setAutoCancel(true)
						.addAction(action)
						.setDeleteIntent(createDeleteIntent())
						.setSubText(this.getString(R.string.notification_category_quick_view_title));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					rebuild.setChannelId("quick_view");
				}
				NotificationHelper.Notifier.showNotification(rebuild.build(), 256, QuickViewService.this);
			}
		}
		
		public final void showSearchPrompt() {
			// Only the row count is needed, so the cursor is closed right after reading it.
			Cursor query = PassportApp.database.queryTable("password");
			int count = query.getCount();
			query.close();
			RemoteInput replyInput = new RemoteInput.Builder("reply").setLabel("搜索").build();
			Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_search_black_24dp), "搜索", createActionIntent("search"))
					.addRemoteInput(replyInput).setAllowGeneratedReplies(true).build();
			Notification.Builder builder = new Notification.Builder(QuickViewService.this)
					.setContentTitle("输入关键词来开始搜索")
					.setContentText(String.format("共 %d 个项目", count))
					.setSmallIcon(R.drawable.ic_border_color_black_24dp)
					.setAutoCancel(true)
					.addAction(action)
					.setDeleteIntent(createDeleteIntent())
					.setSubText(this.getString(R.string.notification_category_quick_view_title));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("quick_view");
			}
			NotificationHelper.Notifier.showNotification(builder.build(), 256, QuickViewService.this);
		}
		
		/**
		 * With immediate false, the current signal is cancelled and replaced by a fresh one; with
		 * true, the existing signal is kept. In both cases the key is cleared and the prompt is
		 * posted again.
		 */
		public final void restartSearch(boolean immediate) {
			if (!immediate) {
				if (!cancellationSignal.isCanceled()) {
					cancellationSignal.cancel();
				}
				cancellationSignal = new CancellationSignal();
			}
			PassportApp.getKeyHolder().clearKey();
			showSearchPrompt();
		}
		
		public final void resetSearch() {
			this.restartSearch(false);
		}
		
		public final void stopSearch() {
			// Called from onDestroy: unregisters the receiver, cancels the signal, clears the key
			// and removes the search notifications, swallowing any exception.
			try {
				unregisterReceiver(receiver);
				if (!cancellationSignal.isCanceled()) {
					cancellationSignal.cancel();
				}
				PassportApp.getKeyHolder().clearKey();
				clearNotifications();
			} catch (Exception ignored) {
			}
		}
		
		public final CharSequence extractReplyText(Intent actionIntent) {
			Bundle remoteInput = RemoteInput.getResultsFromIntent(actionIntent);
			// Returns null when the intent came without RemoteInput results; "reply" is the result
			// key that both RemoteInputs here use.
			if (remoteInput != null) {
				return remoteInput.getCharSequence("reply");
			}
			return null;
		}
		
		/**
		 * Set on every search notification, so swiping any of them away sends "removed" and stops
		 * the service.
		 */
		public PendingIntent createDeleteIntent() {
			return createActionIntent("removed");
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onDestroy() {
			this.stopSearch();
			super.onDestroy();
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			try {
				// Unregisters first so that a repeated start does not register the same receiver
				// twice; the finally block then registers it again in both cases.
				QuickViewService.this.unregisterReceiver(receiver);
			} catch (Exception e) {
				// receiver was not registered yet
			} finally {
				// Double-brace initialisation: an anonymous IntentFilter subclass whose
				// initializer adds the remaining actions.
				IntentFilter filter = new IntentFilter("loadKey") {{
					addAction("removed");
					addAction("search");
					addAction("action_pw");
					addAction("action_hotp");
					addAction("action_user");
				}};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// Registered as not exported, so from Android 13 only broadcasts from this app
					// reach the receiver.
					QuickViewService.this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					QuickViewService.this.registerReceiver(receiver, filter);
				}
			}
			resetSearch();
			// START_STICKY asks the system to recreate the service if it is killed.
			return START_STICKY;
		}
		
		public class ActionReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getAction()) {
					case "loadKey":
						cancellationSignal.cancel();
						// The reply goes through encryptPassphrase to become the key. A missing
						// reply or any failure lands in the catch, which clears the key and posts
						// the prompt again without replacing the signal.
						final CharSequence pass = extractReplyText(intent);
						try {
							PassportApp.getKeyHolder().setKey(new String(PassportDatabaseWrapper.encryptPassphrase(pass.toString())));
							showSearchPrompt();
						} catch (Exception e) {
							PassportApp.getKeyHolder().clearKey();
							restartSearch(true);
						}
						break;
					case "removed":
						stopSelf();
						break;
					case "search":
						cancellationSignal.cancel();
						final CharSequence query = extractReplyText(intent);
						// An empty reply shows the prompt again instead of running a search.
						if (StringUtils.isNotEmpty(query.toString())) {
							showSearchResults(query.toString());
						} else {
							showSearchPrompt();
						}
						break;
					case "action_hotp":
						// the code of the moment of copying, from the secret the action carries
						intent.putExtra("name", totpGenerator.generate(intent.getStringExtra("name")));
					// action_hotp falls through to here with its extra already replaced by the
					// generated code, so all three actions share the copy path.
					case "action_user":
					case "action_pw":
						((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, intent.getStringExtra("name")));
						Notification.Builder builder = new Notification.Builder(context)
								.setContentTitle("已复制到剪切板")
								.setContentText(intent.getStringExtra("name"))
								.setSmallIcon(R.drawable.ic_border_color_black_24dp)
								.setAutoCancel(true)
								.setSubText("请在用完后手动轻扫删除！！！");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							builder.setChannelId("quick_view");
						}
						// Id 153 is not one of the ids clearNotifications cancels, so this
						// confirmation stays after the service stops.
						NotificationHelper.Notifier.showNotification(builder.build(), 153, context);
						startService(new Intent(context, DestroyService.class));
						Logger.log("在快速查看器中查看了内容：");
						// A single copy ends the session, since stopSelf leads to onDestroy and
						// stopSearch.
						stopSelf();
						break;
				}
			}
		}
	}
}
