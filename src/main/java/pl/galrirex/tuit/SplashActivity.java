/*
 * Launch screen that checks the permissions listed in the manifest before opening MainActivity. If
 * all are granted it goes on at once; otherwise it asks for them and re-checks in the result
 * callback, so the app continues only once every listed permission is held.
 */
package pl.galrirex.tuit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.galrirex.tools.PermissionChecker;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        CheckPermissions();
    }

    private void initApp()
    {
        TextView textView = (TextView) findViewById( R.id.textView );
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Shows the progress bar in place of the text just before MainActivity starts.
        textView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(mainActivity);
        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void CheckPermissions()
    {
        String[] permissions = PermissionChecker.ListPermissionInManifest(this);

        if (EasyPermissions.hasPermissions(this, permissions) )
        {
            initApp();
        }
        else
        {
            // 1111 is the request code handed back to onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale), 1111, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Sprawdzam, czy przyznano wszystkie uprawnienia z manifestu
        if(EasyPermissions.hasPermissions(this, PermissionChecker.ListPermissionInManifest(this)))
        {
            initApp();
        }
    }
}
