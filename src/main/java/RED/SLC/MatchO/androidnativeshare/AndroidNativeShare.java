package RED.SLC.MatchO.androidnativeshare;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Headless fragment that runs a share for Unity and reports back through UnitySendMessage. It
 * needs a live activity for package lookups, toasts and the progress dialog.
 */
public class AndroidNativeShare extends Fragment
{
    private static final String LOGTAG = "AndroidNativeShare";
    private static final String FILE_PROVIDER_AUTHORITY = "com.exampleapp.fileprovider";
    private static final int SHARE_REQUEST = 666;
    private String mDefaultText;
    private String mImageURL;
    //We'll use a string to represent the direct share target.
    //Not null, "Other" or "Unknown" means it's direct (e.g. "Twitter" or "Facebook")
    private String mSocialPlatform;
    private String mCallbackObjectName;
    private String mCallbackMethodName;
    private Uri mDownloadedImageUri;

    public AndroidNativeShare()
    {
        // The constructor adds itself to the current Unity activity so that startActivityForResult
        // results come back to onActivityResult here.
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, "AndroidNativeShare");
        fragmentTransaction.commit();
    }

    //Called from Unity when we're not sharing to a specific app
    public void doShare(final String defaultText, final String imageURL, final String callbackObjectName, final String callbackMethodName)
    {
        doShareInternal(defaultText, imageURL, null, callbackObjectName, callbackMethodName);
    }
    
    //Called from Unity when we are sharing to a specific app
    public void doShareDirect(final String defaultText, final String imageURL, final String socialPlatform, final String callbackObjectName, final String callbackMethodName)
    {
        doShareInternal(defaultText, imageURL, socialPlatform, callbackObjectName, callbackMethodName);
    }
    
    //Shared entry point where we set our member vars, and continue on the UI thread
    private void doShareInternal(final String defaultText, final String imageURL, final String socialPlatform, final String callbackObjectName, final String callbackMethodName)
    {
        mDefaultText = defaultText;
        mImageURL = imageURL;
        mSocialPlatform = socialPlatform;
        // "Unknown" and "Other" are turned into null so that they fall through to the chooser
        // instead of a package lookup.
        if(mSocialPlatform != null)
        {
            if(mSocialPlatform.equals("Unknown") ||
               mSocialPlatform.equals("Other"))
            {
                //Not a social platform, so we need to do a regular, generic share
                mSocialPlatform = null;
            }
        }
        mCallbackObjectName = callbackObjectName;
        mCallbackMethodName = callbackMethodName;

        // Member fields are written before this is posted, so a second call before it runs would
        // overwrite the first call's values.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(mSocialPlatform != null)
                {
                    //This is a direct share. Do we have the app?
                    if(!checkForDirectShareApp(mSocialPlatform)) {
                        showErrorMessage("Couldn\'t find the " + mSocialPlatform + " app!");
                        //We can't do a direct share without the app!
                        finishShare(false);
                        return;
                    }
                }

                // The share intent is built only after the download, because it needs the content
                // Uri from onPostExecute.
                DownloadImage downloadImageTask = new DownloadImage(new DownloadFinisher() {
                    public void finish() {
                        showShare();
                    }
                });

                downloadImageTask.execute(mImageURL);
            }
        });
    }

    private void showShare()
    {
        // onPostExecute sets this to null whenever the download failed, so every failure path ends
        // up here.
        if (mDownloadedImageUri == null)
        {
            showErrorMessage("There was a problem downloading the image to share!");
            //We can't do a share without the uri!
            finishShare(false);
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, mDownloadedImageUri);
        // Without the read grant, the receiving app can't open the FileProvider Uri.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //Add our default text for when we're posting to social media
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDefaultText);

        if(mSocialPlatform != null)
        {
            //We have a social platform selected. Can we do a direct share?
            ActivityInfo directShareInfo = findDirectShareTarget(mSocialPlatform, sharingIntent);
            if (directShareInfo != null)
            {
                // Pinning the component skips the chooser; queryIntentActivities below is given
                // this intent before the class is set.
                sharingIntent.setClassName(directShareInfo.packageName, directShareInfo.name);

                startActivityForResult(sharingIntent, SHARE_REQUEST);
            }
            else
            {
                //We couldn't do a direct share. Probably because of bad UI logic if we ended up here!
                showErrorMessage("Couldn\'t find the " + mSocialPlatform + " app!");
                finishShare(false);
            }
        }
        else
        { 
            //We have no social platform selected, so we're able to do a regular share
            startActivityForResult(Intent.createChooser(sharingIntent, "Share image"), SHARE_REQUEST);
        }
    }

    private boolean checkForDirectShareApp(String socialPlatform)
    {
        String targetPackageName = getDirectSharePackageName(socialPlatform);
        if(targetPackageName != null)
        {
            final PackageManager packageManager = this.getActivity().getPackageManager();
            PackageInfo info = null;

            try
            {
                info = packageManager.getPackageInfo(targetPackageName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                //Just return false
            }

            // An installed but disabled package counts as missing.
            if (info != null && info.applicationInfo.enabled)
            {
                return true;
            }
        }
        return false;
    }

    private ActivityInfo findDirectShareTarget(String socialPlatform, Intent shareIntent)
    {
        ActivityInfo foundInfo = null;
       
        String targetPackageName = getDirectSharePackageName(socialPlatform);
        if(targetPackageName != null)
        {
            //Get the list of apps that can handle shareIntent
            final PackageManager packageManager = this.getActivity().getPackageManager();
            List<ResolveInfo> resolvedInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolvedInfo : resolvedInfoList)
            {
                // startsWith matches any package whose name begins with the mapped one, and the
                // first match in the resolver's order wins.
                if (resolvedInfo.activityInfo.packageName.startsWith(targetPackageName))
                {
                    foundInfo = resolvedInfo.activityInfo;
                    break;
                }
            }
        } 
        return foundInfo;
    }

    //This maps the social platform to the package name
    private String getDirectSharePackageName(String socialPlatform)
    {
        String resultPackageName = null;
        if (socialPlatform.equals("Facebook"))
        {
            resultPackageName = "com.facebook.katana";
        }
        else if (socialPlatform.equals("Twitter"))
        {
            resultPackageName = "com.twitter.android";
        }
        else if (socialPlatform.equals("Pinterest"))
        {
            resultPackageName = "com.pinterest";
        }
        else if (socialPlatform.equals("Instagram"))
        {
            resultPackageName = "com.instagram.android";
        }
        
        return resultPackageName;
    }

    private void finishShare(boolean completed) {
        // Builds JSON, for example {"completed":false,"error":true,"activityType":"Twitter"}.
        // Error is always the negation of completed, and activityType is "" for a chooser share.
        String resultJson = "{\"completed\":" + completed + ",\"error\":" + !completed + ",\"activityType\":\"" + ((mSocialPlatform != null) ? mSocialPlatform : "") + "\"}";

        UnityPlayer.UnitySendMessage(mCallbackObjectName, mCallbackMethodName, resultJson);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Check which request we're responding to
        if (requestCode == SHARE_REQUEST)
        {
            //We assume we're successful, so just call finishShare with completed = true
            finishShare(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showErrorMessage(String extraText)
    {
        Toast errorToast = Toast.makeText(this.getActivity(), extraText, Toast.LENGTH_LONG);
        errorToast.show();
    }

    private interface DownloadFinisher
    {
        void finish();
    }

    private class DownloadImage extends AsyncTask<String, Void, String>
    {
        private DownloadFinisher mFinisher;
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it shows for
         * the whole download.
         */
        private ProgressDialog mProgressDialog;

        public DownloadImage(DownloadFinisher finisher)
        {
            mFinisher = finisher;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
  
            //Show a progress dialog
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Downloading image to share");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
        
        protected String doInBackground(String... urls)
        {
            String imageURL = urls[0];
            // The extension is taken from the last "." in the whole URL, query string included, so
            // it may not be a real file extension.
            String extension = ".jpg";//default in case we don't find a file extension

            //Work out what the extension is, because the sharing might depend on it
            int dotIndex = imageURL.lastIndexOf(".");
            if(dotIndex > -1)
            {
                extension = imageURL.substring(dotIndex);
            }
            //Create a file path for us to download to
            String filepath = getActivity().getCacheDir() + File.separator +"sharedFiles"+File.separator + "shareImage"+extension;

            try
            {
                downloadImage(imageURL, filepath);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                filepath = null;//return null as our string result
            }

            return filepath;
        }
        
        protected void onPostExecute(String result)
        {            
            // Create our share mDownloadedImageUri
            mProgressDialog.dismiss();

            // Reset first so a Uri from an earlier share can't be reused after a failed download.
            File fileWithinMyDir = null;
            mDownloadedImageUri = null;
            if(result != null)
            {
                fileWithinMyDir = new File(result);

                //If we got a URI, set the member variable
                mDownloadedImageUri = FileProvider.getUriForFile(getActivity(), FILE_PROVIDER_AUTHORITY, fileWithinMyDir);
            }

            //Call our finisher whether or not the download succeeded; it checks mDownloadedImageUri
            mFinisher.finish();
        }

        private void downloadImage(String urlString, String targetFilepath) throws MalformedURLException, IOException, FileNotFoundException
        {
            URL urlToRead = new URL(urlString);

            File targetFile = new File(targetFilepath);
            // Deleted first so a shorter image doesn't leave stale bytes behind from the previous
            // file.
            if (targetFile.exists())
                targetFile.delete();

            if(targetFile.getParentFile() != null)
                targetFile.getParentFile().mkdirs();

            targetFile.createNewFile();
            InputStream urlIn = new BufferedInputStream(urlToRead.openStream());
            OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(targetFile));

            try
            {
                int byteToCopy;
                // Copies one byte per read call; the buffered streams keep this from hitting the
                // network or disk for every byte.
                while ((byteToCopy = urlIn.read()) != -1)
                {
                    fileOut.write(byteToCopy);
                }
            }
            finally
            {
                // If closing the input throws, the output is not closed.
                urlIn.close();
                fileOut.close();
            }
        }
    }
}
