/*
 * Builds the update prompt from version_layout as a title-less dialog that neither back nor
 * outside touches can close, so only its two buttons dismiss it. createDialog fills in the
 * description and wires the buttons. Confirm starts a forced download through a new UpdateChecker.
 */
package carinfo.cjspd.com.carinfo.common.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.bean.VersionBean;

public class VersionDialog {
    private Activity activity;
    private Dialog dialog;
    private View contentView;
    private TextView descriptionView;
    private Button cancelButton;
    private Button confirmButton;

    public VersionDialog(Activity activity) {
        this.activity = activity;
        // Inflated with a null parent because the view is attached later through setContentView.
        contentView = LayoutInflater.from(activity).inflate(R.layout.version_layout, null);
        descriptionView = (TextView) contentView.findViewById(R.id.version_tv_content);
        cancelButton = (Button) contentView.findViewById(R.id.version_btn_no);
        confirmButton = (Button) contentView.findViewById(R.id.version_btn_yes);

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // With both cancel paths off, the buttons are the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public View buildContent(String content, final String downloadUrl) {
        descriptionView.setText(content);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty download URL just closes the dialog without starting anything.
                if (dialog != null && downloadUrl != null && !"".equals(downloadUrl)) {
                    UpdateChecker updateChecker = new UpdateChecker(activity);
                    // forced true means the back key cannot close the download progress dialog.
                    updateChecker.download(downloadUrl, true);
                }
                dialog.dismiss();
            }
        });
        return contentView;
    }

    public Dialog createDialog(VersionBean version) {
        // Returns null for a null version, and callers check for null before showing.
        if (version == null) {
            return null;
        } else {
            View view = buildContent(version.getDescription(), version.getDownload_url());
            dialog.setContentView(view);
            return dialog;
        }
    }
}
