package com.calvetix.callrecorder.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.calvetix.callrecorder.model.Contact;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IntentUtils {

    /**
     * Contact colours, picked by hashToIndex.
     */
    private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8};

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Contact names, keyed by phone number.
     */
    public static SharedPreferences getContactPreferences(Context context) {
        return context.getSharedPreferences(Constants.CONTACT_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * Contact photo URIs, keyed by phone number.
     */
    public static SharedPreferences getContactPhotoPreferences(Context context) {
        return context.getSharedPreferences(Constants.CONTACT_PHOTO_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * The "store_path" folder, else CallRecorder in external storage. The folder is created.
     */
    public static String getStoragePath(Context context) {
        String path = getDefaultPreferences(context).getString(GlobalConstants.PREF_STORE_PATH, null);
        if (path == null) {
            path = new File(Environment.getExternalStorageDirectory(), Constants.APP_FOLDER_NAME).getAbsolutePath();
        }
        //noinspection ResultOfMethodCallIgnored
        new File(path).mkdirs();
        return path;
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 65000 gives "1:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The seek bar's 0 to 100 for a position; 0 when the total is unknown.
     */
    public static int getPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    public static int percentToMillis(int percent, int totalDuration) {
        return (int) ((long) percent * totalDuration / 100);
    }

    /**
     * The same string always gives the same index in [0, n); null gives 0.
     */
    public static int hashToIndex(String value, int n) {
        if (value == null) {
            return 0;
        }
        return (value.hashCode() % n + n) % n;
    }

    public static int getColorByIndex(Context context, int index) {
        return COLORS[index % COLORS.length];
    }

    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static void sendFeedback(Activity activity, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.feedback_mail));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(com.calvetix.R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The store app's page for the package, or the web page when no store app answers. An empty
     * package name opens this app's own page.
     */
    public static void openAppInStore(Activity activity, String packageName) {
        if (packageName.isEmpty()) {
            packageName = activity.getPackageName();
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void resolvePlayServicesError(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(code)) {
            availability.getErrorDialog(activity, code, 0).show();
        }
    }

    /**
     * Every phone number in the contacts, with its name and photo URI.
     */
    public static List<Contact> getContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * The contact name for a number, or null when no contact has it.
     */
    public static String lookupContactName(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * A number of the country with that calling code becomes its national digits, any other
     * number its international form. Example: "+44 20 7946 0000" with 44 gives "02079460000". A
     * number that can't be read comes back as it is.
     */
    public static String normalizePhoneNumber(String phoneNumber, int countryCallingCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phoneNumber, util.getRegionCodeForCountryCode(countryCallingCode));
            if (number.getCountryCode() == countryCallingCode) {
                return util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("[^0-9]", "");
            }
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return phoneNumber;
        }
    }

    /**
     * The calling code of the SIM's country, else the locale's, e.g. 44 for GB; 0 when unknown.
     */
    public static int getCountryCallingCode(Context context) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(DeviceUtils.getCountryCode());
    }
}
