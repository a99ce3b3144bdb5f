/*
 * Answers autofill fill and save requests from other apps. Each handler takes the structure from
 * the latest fill context, skips this app's own screens, parses it with StructureParser and ends
 * with an empty success unless both a username and a password field are found. It then fails if no
 * encrypted password has been saved. A fill request returns a response gated behind
 * AuthorityActivity, while a save request starts AuthorityActivity with the structure and reports
 * success at once.
 */
package cn.jalnevan.passport.autofill;

import android.annotation.TargetApi;
import android.app.assist.AssistStructure;
import android.content.IntentSender;
import android.os.Build;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.widget.RemoteViews;

import cn.jalnevan.passport.R;

import cn.jalnevan.passport.ui.activities.api.AuthorityActivity;

@TargetApi(Build.VERSION_CODES.O)
public class AutofillService extends android.service.autofill.AutofillService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    public final boolean hasSavedPassword() {
        // Checks only that savePassword has stored the "password" preference; it does not try to
        // decrypt it.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) != null;
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // The last fill context holds the screen for the current request.
        AssistStructure assistStructure = request.getFillContexts().get(request.getFillContexts().size() - 1).getStructure();
        String packageName = assistStructure.getActivityComponent().getPackageName();
        // Passport's own screens are not filled.
        if (packageName.equals(getPackageName())) {
            callback.onSuccess(null);
            return;
        }
        StructureParser parser = new StructureParser(this, assistStructure);
        try {
            parser.parseForFill();
        } catch (SecurityException e) {
            // A SecurityException from the parser is reported as a failure carrying its message.
            callback.onFailure(e.getMessage());
            return;
        }
        AutofillFieldMetadataCollection metadataCollection = parser.getParseResult();
        AutofillId[] autofillIds = metadataCollection.getAutofillIds();
        // Without both a username and a password field, the answer is an empty response.
        if (autofillIds==null) {
            callback.onSuccess(null);
            return;
        }
        FillResponse.Builder builder = new FillResponse.Builder();
        // The save info is built before the setup check, so it is discarded when that check fails.
        builder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_GENERIC, autofillIds).build());
        if (!hasSavedPassword()) {
            // This is reported as a failure, not an empty success, so the framework is told why
            // nothing is offered.
            callback.onFailure("Passport 尚未设置好");
            return;
        }
        IntentSender sender = AuthorityActivity.createAuthSender(this, packageName);
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.layout_autofill);
        presentation.setTextViewText(R.id.text, "使用 Passport 来进行自动填充");
        presentation.setTextViewText(R.id.text2, "Passport AutoFill Framework");
        presentation.setImageViewResource(R.id.icon, R.drawable.ic_fingerprint_black_24dp);
        // Nothing is filled here: both fields show the presentation, and choosing it launches the
        // sender from AuthorityActivity for the package that asked.
        builder.setAuthentication(autofillIds, sender, presentation);
        callback.onSuccess(builder.build());
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        AssistStructure assistStructure = request.getFillContexts().get(request.getFillContexts().size() - 1).getStructure();
        String packageName = assistStructure.getActivityComponent().getPackageName();
        // As with fill requests, saves from this app's own screens succeed without doing anything.
        if (packageName.equals(getPackageName())) {
            callback.onSuccess();
            return;
        }
        StructureParser parser = new StructureParser(this, assistStructure);
        try {
            parser.parseForSave();
        } catch (SecurityException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        AutofillFieldMetadataCollection metadataCollection = parser.getParseResult();
        AutofillId[] autofillIds = metadataCollection.getAutofillIds();
        if (autofillIds == null) {
            callback.onSuccess();
            return;
        }
        if (!hasSavedPassword()) {
            callback.onFailure("Passport 尚未设置好");
            return;
        }
        startActivity(AuthorityActivity.createSaveIntent(this, assistStructure, packageName));
        // Success is reported as soon as the activity is started, whatever that activity later
        // does with the data.
        callback.onSuccess();
    }
}
