/*
 * Maps playback request URLs to files under the configured cache root, and asks for a resource to
 * be downloaded again when its file is absent. getOrCreateCacheFile tries three path layouts in
 * turn (MD5 file name, hashed resource directory, plain file name), then the same three with the
 * http/https scheme swapped, keeping the first file that exists or else the last path built. Each
 * layout builder returns null for a path that leaves the cache root and creates the directory it
 * returns, so even a failed lookup leaves empty directories behind. When nothing exists and the
 * URL is not an mp4, reloadMissingResource may report the loss through ErrorEvent and the static
 * listener, and then hands the URL to DownLoadManager. The rest manages "_headerInfo.txt" side
 * files next to cached files, recursive deletion and free-space queries.
 */
package com.zalrerex.sdk.offline;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.ErrorEvent;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.offline.http.DownLoadManager;
import com.zalrerex.utils.MD5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaybackCacheUtils {

    /**
     * Static and reassigned on every reloadMissingResource call that gets past the existing-file
     * check, so a value left by one call never reaches the next.
     */
    private static boolean fileMissing;//为true时不回调本地文件缺失错误
    /**
     * Matches any run of '&' (possibly none) followed by "_=" and word characters, e.g. "&_=1699"
     * in "b.php?x=1&_=1699", which leaves "b.php?x=1"; with no '&' it also matches "_=5" inside a
     * name such as "page_=5".
     */
    private static Pattern queryParamPattern = Pattern.compile("&*_=\\w+");

    /**
     * Returns the local key for the first remote key the URL contains, checked first through
     * ninth, so when several keys are contained this order decides; null when none match.
     */
    public static String mapToLocalKey(String url) {
        if (url.contains(DownloadConfig.firstRemoteKey)) {
            return DownloadConfig.firstLocalKey;
        } else if (url.contains(DownloadConfig.secondRemoteKey)) {
            return DownloadConfig.secondLocalKey;
        } else if (url.contains(DownloadConfig.thirdRemoteKey)) {
            return DownloadConfig.thirdLocalKey;
        } else if (url.contains(DownloadConfig.fourthRemoteKey)) {
            return DownloadConfig.fourthLocalKey;
        } else if (url.contains(DownloadConfig.fifthRemoteKey)) {
            return DownloadConfig.fifthLocalKey;
        } else if (url.contains(DownloadConfig.sixthRemoteKey)) {
            return DownloadConfig.sixthLocalKey;
        } else if (url.contains(DownloadConfig.seventhRemoteKey)) {
            return DownloadConfig.seventhLocalKey;
        } else if (url.contains(DownloadConfig.eighthRemoteKey)) {
            return DownloadConfig.eighthLocalKey;
        } else if (url.contains(DownloadConfig.ninthRemoteKey)) {
            return DownloadConfig.ninthLocalKey;
        }

        return null;
    }

    /**
     * Reverse of mapToLocalKey, but checked in a different order (first or its alternate, eighth,
     * second, third, fourth, ninth, fifth, sixth, seventh); the first contained key wins, null if
     * none.
     */
    public static String mapFromLocalKey(String url) {
        if (url.contains(DownloadConfig.firstLocalKey) || url.contains(DownloadConfig.firstLocalKeyAlt)) {
            return DownloadConfig.firstRemoteKey;
        } else if (url.contains(DownloadConfig.eighthLocalKey)) {
            return DownloadConfig.eighthRemoteKey;
        } else if (url.contains(DownloadConfig.secondLocalKey)) {
            return DownloadConfig.secondRemoteKey;
        } else if (url.contains(DownloadConfig.thirdLocalKey)) {
            return DownloadConfig.thirdRemoteKey;
        } else if (url.contains(DownloadConfig.fourthLocalKey)) {
            return DownloadConfig.fourthRemoteKey;
        } else if (url.contains(DownloadConfig.ninthLocalKey)) {
            return DownloadConfig.ninthRemoteKey;
        } else if (url.contains(DownloadConfig.fifthLocalKey)) {
            return DownloadConfig.fifthRemoteKey;
        } else if (url.contains(DownloadConfig.sixthLocalKey)) {
            return DownloadConfig.sixthRemoteKey;
        } else if (url.contains(DownloadConfig.seventhLocalKey)) {
            return DownloadConfig.seventhRemoteKey;
        }

        return null;
    }

    public static File resolveCacheFile(Context context, String url, String vid) {
        return getOrCreateCacheFile(context, url, vid);
    }

    public static File resolveDefaultCacheFile(Context context, String url) {
        // Uses DownloadConfig.downloadKey as the vid directory.
        return getOrCreateCacheFile(context, url, DownloadConfig.downloadKey);
    }

    private static File getOrCreateCacheFile(Context context, String url, String vid) {
        // These statistics and heartbeat URLs are never mapped and never trigger a reload.
        if (TextUtils.isEmpty(url)
                || url.contains("q_stat.php")
                || url.contains("heartbeat.php")
                || url.contains("stats/play.html")
                || url.contains("stats.html")) {
            return null;
        }

        File cacheFile = buildMd5CacheFile(url, vid);

        if (cacheFile == null || !cacheFile.exists()) {
            cacheFile = buildHashedPathCacheFile(url, vid);
        }

        if (cacheFile == null || !cacheFile.exists()) {
            cacheFile = buildPlainCacheFile(url, vid);
        }

        if (cacheFile == null || !cacheFile.exists()) {
            String urlCopy = url;
            if (url.contains("https://")) {
                urlCopy = url.replace("https://", "http://");
            } else if (url.contains("http://")) {
                urlCopy = url.replace("http://", "https://");
            }
            cacheFile = buildMd5CacheFile(urlCopy, vid);

            if (cacheFile == null || !cacheFile.exists()) {
                cacheFile = buildHashedPathCacheFile(urlCopy, vid);
            }

            if (cacheFile == null || !cacheFile.exists()) {
                cacheFile = buildPlainCacheFile(urlCopy, vid);
            }
        }

        // Called even when a file was found; reloadMissingResource returns at once for an existing
        // file.
        if (!url.contains(".mp4")) {
            reloadMissingResource(context, vid, cacheFile, url);
        }

        return cacheFile;
    }

    public static File buildMd5CacheFile(String url, String vid) {
        if (TextUtils.isEmpty(url)
                || url.contains("q_stat.php")
                || url.contains("heartbeat.php")
                || url.contains("stats/play.html")
                || url.contains("stats.html")) {
            return null;
        }

        String fileName;
        String dirPath;
        String relativePath;
        String md5ResName;
        int indexEnd = url.lastIndexOf("?");
        int indexStart = url.lastIndexOf("/") + 1;
        fileName = indexEnd > indexStart
                ? MD5Utils.getMd5String(url.substring(indexStart, indexEnd))
                : MD5Utils.getMd5String(url.substring(indexStart, url.length()));
        // The directory is the part between the first ".com" and the last '/', e.g. "/a" for the
        // URL above. Without ".com" before the last '/' it starts at index 0 and keeps the scheme
        // and host.
        int comIndex = url.indexOf(".com");
        int dirIndexEnd = url.lastIndexOf("/");
        int dirIndexStart = 0;
        if (comIndex >= 0 && comIndex + 4 <= dirIndexEnd) {
            dirIndexStart = comIndex + 4;
        }
        if (dirIndexEnd == -1) {
            dirIndexEnd = url.length();
        }
        String urlDir = url.substring(dirIndexStart, dirIndexEnd);

        // urlDir normally starts with '/', giving root/vid//a, which java.io.File collapses to a
        // single separator.
        dirPath = DownloadConfig.rootFolderPath + "/" + vid + "/" + urlDir;

        md5ResName = url;
        if (url.contains(".php") || url.contains("playback.html")) {
            if (url.contains("&sdkVersion")) {
                md5ResName = md5ResName.substring(0, url.indexOf("&sdkVersion"));
            }
            Matcher matcher = queryParamPattern.matcher(md5ResName);
            while (matcher.find()) {
                // replace removes every copy of the matched text, while the matcher keeps scanning
                // the original string.
                md5ResName = md5ResName.replace(matcher.group(), "");
            }
        } else {
            md5ResName = "";
        }

        //计算res文件独立目录（url的md5）
        relativePath = md5ResName.isEmpty() ? "" : ("/" + MD5Utils.getMd5String(md5ResName));

        String cacheDirPath = dirPath + relativePath;
        Log.e("File", cacheDirPath);
        File fileDir = new File(cacheDirPath);
        // Checked on the final file before any directory is made, so a URL whose ".." segments
        // escape the root returns null and creates nothing, and the caller moves on to the next
        // layout.
        if (!isInsideCacheRoot(new File(fileDir, fileName))) {
            return null;
        }
        // The mkdirs result is ignored; the directory exists afterwards even if the file is never
        // written.
        if (!fileDir.exists()) {
            // 创建文件夹
            fileDir.mkdirs();
        }
        return new File(fileDir, fileName);
    }

    /**
     * Same file name and directory as buildMd5CacheFile, but a hashed subdirectory is always
     * added, and mp4 URLs are hashed without their host.
     */
    private static File buildHashedPathCacheFile(String url, String vid) {
        if (TextUtils.isEmpty(url)
                || url.contains("q_stat.php")
                || url.contains("heartbeat.php")
                || url.contains("stats/play.html")
                || url.contains("stats.html")) {
            return null;
        }

        String fileName;
        String dirPath;
        String relativePath;
        String md5ResName;
        int indexEnd = url.lastIndexOf("?");
        int indexStart = url.lastIndexOf("/") + 1;
        fileName = indexEnd > indexStart
                ? MD5Utils.getMd5String(url.substring(indexStart, indexEnd))
                : MD5Utils.getMd5String(url.substring(indexStart, url.length()));
        int comIndex = url.indexOf(".com");
        int dirIndexEnd = url.lastIndexOf("/");
        int dirIndexStart = 0;
        if (comIndex >= 0 && comIndex + 4 <= dirIndexEnd) {
            dirIndexStart = comIndex + 4;
        }
        if (dirIndexEnd == -1) {
            dirIndexEnd = url.length();
        }
        String urlDir = url.substring(dirIndexStart, dirIndexEnd);

        dirPath = DownloadConfig.rootFolderPath + "/" + vid + "/" + urlDir;

        md5ResName = url;
        if (url.contains(".php") || url.contains("playback.html")) {
            if (url.contains("&sdkVersion")) {
                md5ResName = md5ResName.substring(0, url.indexOf("&sdkVersion"));
            }
            Matcher matcher = queryParamPattern.matcher(md5ResName);
            while (matcher.find()) {
                md5ResName = md5ResName.replace(matcher.group(), "");
            }
        } else {
            // Unlike buildMd5CacheFile, non-php URLs are hashed without their query, or whole when
            // there is no '?'.
            if (indexEnd > 0) {
                // indexEnd is -1 when there is no '?', which keeps the whole URL.
                md5ResName = url.substring(0, indexEnd);
            }
        }

        // The index comes from url, not md5ResName; this holds only while the earlier cuts leave
        // the text before ".com" unchanged, and a ".com" that the cuts dropped is not used.
        // Dropping the host means the same mp4 path on any host gives the same directory hash.
        if (md5ResName.contains(".mp4")) {
            int mp4ComIndex = url.indexOf(".com");
            int domainIndexStart = 0;
            // If ".com" ends past the end of md5ResName the whole of it is kept.
            if (mp4ComIndex >= 0 && mp4ComIndex + 4 <= md5ResName.length()) {
                domainIndexStart = mp4ComIndex + 4;
            }
            md5ResName = md5ResName.substring(domainIndexStart, md5ResName.length());
        }
        //计算res文件独立目录（url的md5）
        relativePath = "/" + MD5Utils.getMd5String(md5ResName);

        String cacheDirPath = dirPath + relativePath;
        File fileDir = new File(cacheDirPath);
        if (!isInsideCacheRoot(new File(fileDir, fileName))) {
            return null;
        }
        if (!fileDir.exists()) {
            // 创建文件夹
            fileDir.mkdirs();
        }
        return new File(fileDir, fileName);
    }

    /**
     * Unlike the other layouts the file keeps its readable last path segment, and only an
     * access_token value, if present, adds a hashed subdirectory.
     */
    public static File buildPlainCacheFile(String url, String vid) {
        if (TextUtils.isEmpty(url)
                || url.contains("q_stat.php")
                || url.contains("heartbeat.php")
                || url.contains("stats/play.html")
                || url.contains("stats.html")) {
            return null;
        }

        String fileName;
        String dirPath;
        String relativePath;
        int indexEnd = url.lastIndexOf("?");
        int indexStart = url.lastIndexOf("/") + 1;
        fileName = indexEnd > indexStart
                ? url.substring(indexStart, indexEnd)
                : url.substring(indexStart, url.length());
        int comIndex = url.indexOf(".com");
        int dirIndexEnd = url.lastIndexOf("/");
        int dirIndexStart = 0;
        if (comIndex >= 0 && comIndex + 4 <= dirIndexEnd) {
            dirIndexStart = comIndex + 4;
        }
        if (dirIndexEnd == -1) {
            dirIndexEnd = url.length();
        }
        String urlDir = url.substring(dirIndexStart, dirIndexEnd);

        dirPath = DownloadConfig.rootFolderPath + "/" + vid + "/" + urlDir;
        if (url.contains("access_token=")) {
            int tokenStart = url.indexOf("access_token=") + "access_token=".length();
            // tokenEnd is the last '&' in the whole URL: "?access_token=abc&x=1" gives "abc",
            // "?x=1&access_token=abc" (last '&' before the token, or no '&') gives the rest "abc",
            // and "?access_token=abc&x=1&y=2" gives "abc&x=1".
            int tokenEnd = url.lastIndexOf("&");
            String token = tokenStart > tokenEnd
                    ? url.substring(tokenStart, url.length())
                    : url.substring(tokenStart, tokenEnd);
            relativePath = "/" + MD5Utils.getMd5String(token);
            dirPath += relativePath;
        }

        File fileDir = new File(dirPath);
        if (!isInsideCacheRoot(new File(fileDir, fileName))) {
            return null;
        }
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return new File(fileDir, fileName);
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links; requiring the root
     * plus a separator as prefix rejects a sibling such as "rootX" and the root itself, and an
     * IOException counts as outside.
     */
    private static boolean isInsideCacheRoot(File file) {
        try {
            String root = new File(DownloadConfig.rootFolderPath + "/").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true whenever the path existed, whether or not the rename and deletions succeeded;
     * false for null or a missing path.
     */
    public static boolean deleteRecursively(String path) {
        if (path == null) {
            return false;
        }

        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        long timestamp = System.currentTimeMillis();
        // Renaming to path plus the current millis first moves the whole tree off the original
        // name, so that name is free again before the contents are removed; subdirectories are
        // renamed the same way when recursed into.
        File tmp = new File(path + timestamp);
        file.renameTo(tmp);

        if (tmp.isDirectory()) {
            File[] subFiles = tmp.listFiles();
            for (int i = 0; i < subFiles.length; i++) {
                if (subFiles[i].isDirectory()) {
                    deleteRecursively(subFiles[i].getAbsolutePath());
                } else {
                    subFiles[i].delete();
                }
            }
        }

        tmp.delete();
        return true;
    }

    /**
     * Free bytes on primary external storage, found as available blocks times block size in long
     * arithmetic; 0 when storage is not mounted.
     */
    public static long getAvailableExternalStorage() {
        long available = 0;
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            File storageDirectory = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(storageDirectory.getPath());
            long avaliableBlocks = stat.getAvailableBlocks();
            long blocksize = stat.getBlockSize();
            available = avaliableBlocks * blocksize;
        }

        return available;
    }

    /**
     * Derives the side file from the stem before the first '.', e.g. "/r/v/abc.mp4" gives
     * "/r/v/abc_headerInfo.txt", so cached files sharing a stem share one header file; the parent
     * directory is created if absent.
     */
    private static File getHeaderInfoFile(File file) {
        String filePath = file.getAbsolutePath();
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.indexOf('.'));
        }

        String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, fileName + "_headerInfo.txt");
    }

    public static void writeHeaderInfo(File file, String headerInfo) {
        RandomAccessFile raf = null;
        try {
            File headerInfoFile = getHeaderInfoFile(file);
            // Deleting first makes the write replace old content; the following length is then 0,
            // so the seek goes to the start.
            if (headerInfoFile.exists()) {
                headerInfoFile.delete();
            }

            raf = new RandomAccessFile(headerInfoFile, "rw");
            long position = headerInfoFile.length();
            raf.seek(position);
            // writeBytes keeps only the low eight bits of each char, so only characters up to
            // U+00FF come back unchanged.
            raf.writeBytes(headerInfo);
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lines are concatenated without separators; a missing header file sends error 10002 and
     * returns "", and an exception returns whatever was read before it.
     */
    public static String readHeaderInfo(File file) {
        BufferedReader reader = null;
        StringBuilder headerInfo = new StringBuilder();
        try {
            File headerInfoFile = getHeaderInfoFile(file);
            if (headerInfoFile.exists()) {
                reader = new BufferedReader(new FileReader(headerInfoFile));
                String line = null;
                // 一次读入一行，直到读入null为文件结束
                while ((line = reader.readLine()) != null) {
                    headerInfo.append(line);
                }
                reader.close();
            } else {
                ErrorEvent.sendError(10002, "解析文件失败，文件头信息可能不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return headerInfo.toString();
    }

    public static void init() {
    }

    /**
     * Only one listener is held; each set replaces the last, and null means no callback.
     */
    private static PlaybackListener playbackListener;

    public static void setPlaybackListener(PlaybackListener pListener) {
        playbackListener = pListener;
    }

    /**
     * 重新加载下载丢失的文件
     */
    public static void reloadMissingResource(Context context, String vid, File file, String url) {
        // Returns without reporting or reloading for an empty URL or a file that already exists.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (file != null && file.exists()) {
            return;
        }
        fileMissing = true;

        String path = url;
        // The query is cut at the last '?', so "?x=1" alone leaves an empty path and nothing
        // happens.
        if (url.contains("?")) {
            path = url.substring(0, url.lastIndexOf("?"));
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The listed statistics pages and this host are neither reported nor reloaded.
        if (path.contains("q_stat.php")
                || path.contains("heartbeat.php")
                || path.contains("stats/play.html")
                || path.contains("cnzz.com")
                || path.contains("stats.html")) {
            return;
        }

        // Only playback.html, .mp4, .js and .php paths other than chat.php clear the flag and so
        // can be reported: "b.js?x=1" is reported when MtConfig.isCallbackLocalFileNotFound is
        // set, while "b.css" is reloaded silently.
        if (path.contains("playback.html")
                || path.contains(".mp4")
                || path.contains(".js")
                || (path.contains(".php") && !path.contains("chat.php"))) {
            fileMissing = false;
        }

        if (!fileMissing && MtConfig.isCallbackLocalFileNotFound) {
            ErrorEvent.sendError(10001, url + "映射本地文件失败，本地文件可能不存在");
            if (playbackListener != null) playbackListener.onLocalDataLost(url);
        }
        // chat.php is never reloaded; it is also never reported, since it keeps the flag set.
        if (path.contains("chat.php")) {
            return;
        }

        // The full URL, query included, is passed on for the download.
        DownLoadManager.getInstance(context).reloadPlaybackRes(url, vid);
    }
}
