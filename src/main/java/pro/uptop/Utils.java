package pro.uptop;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

/** Whether the package idapp is installed. */
public static boolean checkApp(Context context, PackageManager pm, String idapp) {
try {
    pm.getPackageInfo(idapp, 0);
    return true;
} catch (PackageManager.NameNotFoundException e) {
    return false;
}
}
}
