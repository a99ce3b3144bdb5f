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

import app.passport.core.autofill.StructureParser;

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
        return PreferenceManager.getDefaultSharedPreferences(this).getString("password", null) != null;
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // The last fill context holds the current screen. Earlier ones belong to previous requests
        // in the same session.
        AssistStructure assistStructure = request.getFillContexts().get(request.getFillContexts().size() - 1).getStructure();
        String packageName = assistStructure.getActivityComponent().getPackageName();
        // Returns without calling the callback.
        if (packageName.equals(getPackageName()))
            return;
        StructureParser parser = new StructureParser(assistStructure);
        try {
            parser.parseForFill();
        } catch (SecurityException e) {
            // A SecurityException from the parser is reported as a failed request.
            callback.onFailure(e.getMessage());
            return;
        }
        AutofillFieldMetadataCollection metadataCollection = parser.getMetadata();
        AutofillId[] autofillIds = metadataCollection.getAutofillIds();
        // Without both a username and a password field, no response is sent.
        if (autofillIds==null) {
            return;
        }
        FillResponse.Builder builder = new FillResponse.Builder();
        // Asks the system to offer saving when the user submits these two fields.
        builder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_GENERIC, autofillIds).build());
        // Without a stored password, failure is reported and the built SaveInfo is dropped.
        if (!hasSavedPassword()) {
            callback.onFailure("Passport 尚未设置好");
            return;
        }
        IntentSender sender = AutofillUiActivity.Companion.createAuthSender(this, packageName);
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.layout_autofill);
        presentation.setTextViewText(R.id.text, "使用 Passport 来进行自动填充");
        presentation.setTextViewText(R.id.text2, "Passport AutoFill Framework");
        presentation.setImageViewResource(R.id.icon, R.drawable.ic_fingerprint_black_24dp);
        // The response carries no values. Choosing it launches the sender for this package, and
        // that screen supplies the data.
        builder.setAuthentication(autofillIds, sender, presentation);
        callback.onSuccess(builder.build());
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        AssistStructure assistStructure = request.getFillContexts().get(request.getFillContexts().size() - 1).getStructure();
        String packageName = assistStructure.getActivityComponent().getPackageName();
        if (packageName.equals(getPackageName()))
            return;
        StructureParser parser = new StructureParser(assistStructure);
        try {
            parser.parseForSave();
        } catch (SecurityException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        AutofillFieldMetadataCollection metadataCollection = parser.getMetadata();
        AutofillId[] autofillIds = metadataCollection.getAutofillIds();
        if (autofillIds == null) {
            return;
        }
        if (!hasSavedPassword()) {
            callback.onFailure("Passport 尚未设置好");
            return;
        }
        // The save screen is started before onSuccess, which only acknowledges the request.
        startActivity(AutofillUiActivity.Companion.createSaveIntent(this, assistStructure, packageName));
        callback.onSuccess();
    }
}
