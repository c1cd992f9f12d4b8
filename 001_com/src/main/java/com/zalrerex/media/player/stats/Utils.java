/*
 * Static helpers for the player. They build candidate media URLs across mirror hosts and image
 * formats, convert colors and dp values, decode percent escapes, hash with MD5, split lists into
 * pages, and read app and preference data. buildUrls is the main path: it splits off the query and
 * finds the host up to .com. It then hands off to addGroupUrls when that host belongs to one of
 * the given host groups, or to addUrls otherwise. An instance also serves as an HTTP callback
 * whose response handler does nothing.
 */
package com.zalrerex.media.player.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import com.zalrerex.media.player.http.HttpClient;
import com.zalrerex.sdk.module.DefaultAvatarBean;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utils implements HttpClient.HttpCallback {
    @Override
    public void onResponse(String res) {

    }

    /**
     * The package-private constructor limits instances to this package, as in StatsReporter's
     * visit report.
     */
    Utils(){}

    /**
     * 按照指定格式来组合出可用的payload url
     */
    public static List<String> buildUrls(String payloadUrl, List<List<String>> payloadDomains, boolean adaptUrl) {
        List<String> list = new ArrayList<>();
        // A null or empty input returns null; otherwise the returned list holds at least one URL.
        if (TextUtils.isEmpty(payloadUrl)) {
            return null;
        }
        String prefix = "";
        // The scheme is searched for anywhere in the string. A URL with neither scheme comes back
        // alone and unchanged.
        if (payloadUrl.indexOf("http://") >= 0) {
            prefix = "http://";
        } else if (payloadUrl.indexOf("https://") >= 0) {
            prefix = "https://";
        }

        if (prefix == "http://" || prefix == "https://") {
            String query = "";
            // The query is cut off here and re-appended to every built URL.
            if (payloadUrl.indexOf("?") != -1) {
                int chop = payloadUrl.indexOf("?");
                query = payloadUrl.substring(chop + 1);
                payloadUrl = payloadUrl.substring(0, chop);
            }
            String domain = null;
            String schemeSeparator = "://";
            String domainStr = payloadUrl;
            if (!TextUtils.isEmpty(domainStr)) {
                if (domainStr.indexOf(schemeSeparator) >= 0 && domainStr.indexOf(".com") >= 0) {
                    int hostStart = domainStr.indexOf(schemeSeparator) + schemeSeparator.length();
                    String domainSuffix = ".com";
                    domain = domainStr.substring(hostStart, domainStr.indexOf(domainSuffix) + domainSuffix.length());
                }
            }
            String ext = extension(payloadUrl).toLowerCase();

            if (!TextUtils.isEmpty(domain) && payloadDomains != null && payloadDomains.size() > 0) {
                int dotLastIndex = payloadUrl.lastIndexOf(".");
                int lastIndex = payloadUrl.lastIndexOf("/");
                // Continuing the example, pathString is /a/b, filename is pic and ext is .png. The
                // path between the host and the last slash is reused on each host of the matching
                // group.
                String pathString = payloadUrl.substring(payloadUrl.indexOf(domain) + domain.length(), lastIndex);
                String filename = payloadUrl.substring(lastIndex + 1, dotLastIndex);
                boolean matched = false;
                // Only the first group that lists the host is used, and each of its hosts, in
                // order, gets the file.
                for (int i = 0; i < payloadDomains.size(); i++) {
                    List<String> hosts = payloadDomains.get(i);
                    if (hosts != null && hosts.contains(domain)) {
                        addGroupUrls(list, prefix, payloadDomains.get(i), pathString, filename, ext, query, adaptUrl);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    addUrls(list, prefix, payloadUrl, query, adaptUrl);
                }
            } else {
                addUrls(list, prefix, payloadUrl, query, adaptUrl);
            }
        } else {
            list.add(payloadUrl);
        }

        return list;
    }

    private static void addUrls(List<String> $payloadUrls, String $preUrl, String $postUrl, String $queryStr, boolean $formatUrl) {
        if ($postUrl == null) {
            return;
        }

        String ext = extension($postUrl).toLowerCase();
        boolean hasQuery = !TextUtils.isEmpty($queryStr);

        if ($formatUrl && (ext.equals(".jpg") || ext.equals(".png"))) {
            String variantUrl = $postUrl.toLowerCase().replace(ext, ".jpeg");
            $payloadUrls.add(
                    variantUrl + (hasQuery ? ("?" + $queryStr) : "")
            );
            $payloadUrls.add(
                    $postUrl + (hasQuery ? ("?" + $queryStr) : "")
            );
        } else if ($formatUrl && ext.equals(".jpeg")) {
            String variantUrl = $postUrl.toLowerCase().replace(ext, ".jpg");
            $payloadUrls.add(
                    $postUrl + (hasQuery ? ("?" + $queryStr) : "")
            );
            $payloadUrls.add(
                    variantUrl + (hasQuery ? ("?" + $queryStr) : "")
            );
        } else {
            $payloadUrls.add(
                    $postUrl + (hasQuery ? ("?" + $queryStr) : "")
            );
        }
    }

    private static void addGroupUrls(List<String> $payloadUrls, String $preUrl, List<String> $postUrls, String $pathStr, String filenameStr, String ext,
                                     String $queryStr, boolean $formatUrl) {
        // Builds prefix + host + path/filename + extension for each host, with the same format
        // order as addUrls. Hosts [h1, h2] with .png and formatUrl on give four URLs: h1 .jpeg, h1
        // .png, h2 .jpeg, h2 .png. The query must be non-null; buildUrls passes an empty string
        // when there is none.
        for (int i = 0; i < $postUrls.size(); i++) {
            String host = $postUrls.get(i);
            String filename = $pathStr + "/" + filenameStr;
            boolean hasQuery = !$queryStr.isEmpty();
            if ($formatUrl && (ext.equals(".jpg") || ext.equals(".png"))) {
                $payloadUrls.add(
                        $preUrl + host + filename + ".jpeg" + (hasQuery ? ("?" + $queryStr) : "")
                );
                $payloadUrls.add(
                        $preUrl + host + filename + ext + (hasQuery ? ("?" + $queryStr) : "")
                );
            } else if ($formatUrl && ext.equals(".jpeg")) {
                $payloadUrls.add(
                        $preUrl + host + filename + ext + (hasQuery ? ("?" + $queryStr) : "")
                );
                $payloadUrls.add(
                        $preUrl + host + filename + ".jpg" + (hasQuery ? ("?" + $queryStr) : "")
                );
            } else {
                $payloadUrls.add(
                        $preUrl + host + filename + ext + (hasQuery ? ("?" + $queryStr) : "")
                );
            }
        }
    }

    public static int toColor(int color) {
        int rt = 0;
        // Left-pads the hex form to six digits, so 0x1234 becomes "001234" and is parsed as the
        // opaque color #001234.
        String hex = Integer.toHexString(color);
        String padding = "000000";
        hex = padding.substring(0, padding.length() - hex.length()) + hex;
        if (!hex.equals("0")) {
            rt = Color.parseColor("#" + hex);
        }

        return rt;
    }

    public static int toRgb(int color) {
        String hexStr = Integer.toHexString(color);
        if (hexStr == null) return color;

        // Strips leading alpha digits so only the low six hex digits remain. For example,
        // 0xFF112233 gives "ff112233", then "112233", which is 0x112233. Seven digits lose one
        // leading digit, and shorter strings are kept as they are.
        if (hexStr.length() >= 8) {
            hexStr = hexStr.substring(2);
        } else if (hexStr.length() == 7) {
            hexStr = hexStr.substring(1);
        }

        return Integer.parseInt(hexStr, 16);
    }

    /**
     * 解码
     */
    public static String unescape(String $str) {
        StringBuffer sbuf;
        sbuf = new StringBuffer();
        sbuf.ensureCapacity($str.length());
        int lastPos = 0;
        int pos = 0;
        char ch;
        // Walks the string, copying literal runs up to the next %. %uXXXX becomes one char from
        // four hex digits, and %XX becomes one char from two. For example, "a%20b" gives "a b".
        while (lastPos < $str.length()) {
            pos = $str.indexOf("%", lastPos);
            if (pos == lastPos) {
                if ($str.charAt(pos + 1) == 'u') {
                    ch = (char) Integer.parseInt($str.substring(pos + 2, pos + 6), 16);
                    sbuf.append(ch);
                    lastPos = pos + 6;
                } else {
                    ch = (char) Integer.parseInt($str.substring(pos + 1, pos + 3), 16);
                    sbuf.append(ch);
                    lastPos = pos + 3;
                }
            } else {
                if (pos == -1) {
                    sbuf.append($str.substring(lastPos));
                    lastPos = $str.length();
                } else {
                    sbuf.append($str.substring(lastPos, pos));
                    lastPos = pos;
                }
            }
        }
        return sbuf.toString();
    }

    public static String extension(String $str) {
        if (TextUtils.isEmpty($str)) {
            return null;
        }
        // Returns the text from the last dot to the end, keeping the dot and its case, so
        // "pic.PNG" gives ".PNG"; null or empty input gives null.
        return $str.substring($str.lastIndexOf("."), $str.length());
    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        if (null == context) return false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            if (appinfo != null) {
                // Reads the manifest debuggable flag; null info or any exception gives false.
                debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        } catch (Exception e) {
            debuggable = false;
        }

        return debuggable;
    }

    public static String getVersionName(Context context) {
        // A null context or an unknown package name gives an empty string.
        if (null == context) return "";

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return packageInfo.versionName;
    }

    public static String avatarUrl(int audience, int uid, String role, String avatarBaseUrl, DefaultAvatarBean defAvatar) {
        String avatarUrl = null;

        // Audience 1 with a base URL builds a sharded path from the uid, so uid 1000 gives
        // base/avatar/235/400/1000/1000.jpg. Otherwise the default avatar for the role is used,
        // and unknown roles fall to the user avatar. The result is null when neither case applies.
        if (1 == audience && !TextUtils.isEmpty(avatarBaseUrl)) {
            avatarUrl = avatarBaseUrl + "/avatar/" + (uid % 255) + "/" + (uid % 600) + "/" + (uid % 1024) + "/" + uid + ".jpg";
        } else if (null != defAvatar) {
            switch (role) {
                case "spadmin":
                    avatarUrl = defAvatar.getSpadmin();
                    break;
                case "admin":
                    avatarUrl = defAvatar.getAdmin();
                    break;
                case "user":
                default:
                    avatarUrl = defAvatar.getUser();
            }
        }

        return avatarUrl;
    }

    public static <T> List<List<T>> partition(final List<T> items, int size) {
        // Pages hold 100 items each, and page is a ceiling division: 250 items give (250 + 99) /
        // 100 = 3 lists of 100, 100 and 50 items. An empty list gives no pages. Each page pass
        // scans the items and keeps those whose 1-based index falls on that page.
        int pageSize = 100;
        int length = items.size();
        int page = (length + pageSize - 1) / pageSize;

        List<List<T>> finallyItems = new ArrayList<>();
        for (int i = 0; i < page; i++) {
            List<T> list = new ArrayList<T>();
            int currentPage = 0;

            int indexItem = 0;
            for (int k = 0; k < items.size(); k++) {
                indexItem++;//当前遍历到的元素的总索引值。从1开始
                currentPage = (indexItem + pageSize - 1) / pageSize;

                if (currentPage == i + 1) {
                    list.add(items.get(k));
                }

                if (indexItem == (pageSize * (currentPage + 1))) {
                    break;
                }
            }
            finallyItems.add(list);
        }
        return finallyItems;
    }

    public static String md5(String str) {
        StringBuilder hexString = new StringBuilder();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // Each byte is masked to 0..255 and written as two lower-case hex digits, so the
            // result is 32 characters long. It stays empty if MD5 is unavailable. getBytes uses
            // the platform default charset.
            byte[] hash = messageDigest.digest(str.getBytes());

            for (byte b : hash) {
                int i = (b & 0xFF);
                String str2 = Integer.toHexString(i);
                //if it is a single digit, make sure it have 0 in front (proper padding)
                if (str2.length() == 1) {
                    str2 = "0" + str2;
                }
                //add number to string
                hexString.append(str2);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString + "";
    }

    /*
     * 将dp单位 转换为像素
     * Context 环境
     * int dp 需要转换的dp单位
     */
    public static int dpToPx(Context $context, float dp) {
        final float scale = $context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10.3 dp at density 2.0 gives
        // 21.1, so 21 px.
        return (int) (dp * scale + 0.5f);
    }

    public static String getPref(Context context, String prefName, String key) {
        // Mode 0 is Context.MODE_PRIVATE, and a missing key yields an empty string.
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        return prefs.getString(key, "");
    }
}
