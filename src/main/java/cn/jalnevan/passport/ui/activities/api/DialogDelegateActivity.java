package cn.jalnevan.passport.ui.activities.api;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * {@code Activity} that lets a {@link Companion.DialogCallback} build a dialog on it and
 * finishes once that dialog is dismissed.
 */
public final class DialogDelegateActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

   public final static class Companion {
      public Companion () {
         super ();
      }

      /**
       * @param initializer The callback used by the next created {@code DialogDelegateActivity}
       *                    to configure its {@link AlertDialog.Builder}.
       */
      public final void setCallback (DialogCallback initializer){
         DialogDelegateActivity.pendingCallback = initializer;
      }
      /**
       * Configures an {@link AlertDialog.Builder} for a {@code DialogDelegateActivity}.
       */
      public interface DialogCallback {
         /**
          * Called from {@link DialogDelegateActivity#onPostCreate}.
          *
          * @param activity The activity the dialog belongs to.
          * @param alertDialogBuilder The builder, which already finishes the activity
          * when its dialog is dismissed.
          */
          void configure (DialogDelegateActivity activity, AlertDialog.Builder alertDialogBuilder);
      }
   }
   
   public final static Companion companion = new Companion ();
   
   /**
    * Finishes the activity when a dialog it listens to is dismissed.
    */
    @Override
   public void onDismiss (DialogInterface dialog){
      finish();
   	
   }
    public static Companion.DialogCallback pendingCallback;
   /**
    * Hands an {@link AlertDialog.Builder} that finishes this activity on dismiss
    * to the pending callback, if there is one.
    */
	@Override
	public void onPostCreate (Bundle savedInstanceState){
		super.onPostCreate (savedInstanceState);
		if (pendingCallback != null){
			AlertDialog.Builder  editDialogBuilder = new AlertDialog.Builder(this);
             editDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			            @Override
			            public void onDismiss(DialogInterface dialog) {
			                finish();
                		}
            		});
            
			pendingCallback.configure(this, editDialogBuilder);
		}
	}
}
