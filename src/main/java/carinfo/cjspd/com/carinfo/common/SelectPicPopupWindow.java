/*
 * Runs as a small chooser screen that lets the user take a photo with the camera or pick one from
 * a content provider, then hands the picture back to whatever started it. onCreate wires the three
 * buttons to onClick, which launches the camera with request code 1 or the picker with request
 * code 2. onActivityResult copies the picture into the intent this activity was started with and
 * finishes with a result code equal to that request code. The cancel button closes the screen
 * without setting a result, and so does any touch that reaches the activity.
 */
package carinfo.cjspd.com.carinfo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import carinfo.cjspd.com.carinfo.R;
import carinfo.cjspd.com.carinfo.utility.SpdFileUtil;

import java.io.File;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener
{

    private Button takePhotoButton, pickPhotoButton, cancelButton;

    private LinearLayout popLayout;

    /**
     * Holds the starting intent, which is reused as the result intent, so anything the caller put
     * into it comes back along with the picture.
     */
    private Intent resultIntent;

    // temp save image(Uri) path
    private String tempImagePath;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.alert_dialog);

        resultIntent = getIntent();

        takePhotoButton = (Button) findViewById(R.id.btn_take_photo);
        pickPhotoButton = (Button) findViewById(R.id.btn_pick_photo);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        popLayout = (LinearLayout) findViewById(R.id.pop_layout);

        // 监听器
        popLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Toast.makeText(getApplicationContext(), "照片", Toast.LENGTH_SHORT).show();
            }
        });


        cancelButton.setOnClickListener(this);
        pickPhotoButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);

        // The camera request and the handler for request code 1 both use this path. Every capture
        // writes to this same file and replaces the previous one.
        tempImagePath = SpdFileUtil.getAppRootFilePath() + "/" + "temp" + ".jpg";
    }

    // click the screen, exit the windows
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // A cancelled or failed result changes nothing and leaves this screen open.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {

                case 1: //take photo
                {
                    try
                    {
                        // The camera was told to write to tempImagePath, so the picture's Uri is
                        // rebuilt from that path instead of being read from resultData.
                        File file = new File(tempImagePath);
                        Uri pictureUri = Uri.fromFile(file);

                        if (pictureUri != null)
                        {
                            resultIntent.setData(pictureUri);
                        }

                        // 传递 result intent
                        setResult(1, resultIntent);
                        finish();
                    }
                    catch (Exception baseException)
                    {
                        baseException.printStackTrace();
                    }
                    break;
                }

                case 2: //select from album
                {
                    try
                    {
                        // The picker's extras and its data Uri, which points at the chosen image,
                        // are copied onto the caller's intent.
                        if (resultData.getExtras() != null)
                        {
                            resultIntent.putExtras(resultData.getExtras());
                        }

                        if (resultData.getData() != null)
                        {
                            resultIntent.setData(resultData.getData());
                        }

                        setResult(2, resultIntent);
                        finish();
                    }
                    catch (Exception baseException)
                    {
                        baseException.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_take_photo:

                try
                {
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File
                            (tempImagePath)));
                    // 照片写入临时文件，返回后在 onActivityResult 中以 requestCode 1 处理
                    startActivityForResult(takePhotoIntent, 1);

                }
                catch (Exception baseException)
                {
                    baseException.printStackTrace();
                }

                break;

            case R.id.btn_pick_photo:
                try
                {
                    Intent pickPhotoIntent = new Intent();
                    pickPhotoIntent.setType("image/*");

                    pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);

                    // If no installed app handles ACTION_GET_CONTENT for images, the exception is
                    // caught and the click does nothing.
                    startActivityForResult(pickPhotoIntent, 2);
                }
                catch (ActivityNotFoundException baseException)
                {

                }

                break;

            case R.id.btn_cancel:
                finish();
                break;
        }
    }
}
