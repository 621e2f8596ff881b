/*
 * Provides file helpers for the app's private storage, plus downloaders that fetch text or a zip
 * over HTTP with the Apache client and fall back to local or bundled copies. Each text downloader
 * writes the response body to name_bk, copies that over name, and returns name as read back by
 * loadText, so a non-200 response leaves the previous local copy in use. On exceptions the
 * downloaders fall back to a saved file or to a bundled asset. Zip extraction from the network,
 * from assets or from a file path checks each canonical output path against an allowed prefix
 * before writing.
 */
package jp.galvevex.ar.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.galvevex.ar.common.GalveVexApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class FileUtil {

    /**
     * コピー処理をします。
     *
     * @param in
     * @param out
     */
    private static void copyFile(final InputStream in, final OutputStream out) {
        // Copies in 4 KB chunks until read returns -1, then closes both streams, so the caller
        // gives up ownership of in and out. Any I/O error is rethrown as an unchecked
        // RuntimeException.
        try {
            final byte[] buf = new byte[4096];
            for (;;) {
                final int len = in.read(buf);
                if (-1 == len) {
                    break;
                }
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (final FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ファイルを移動（リネーム）します。
     *
     * @param fileFrom
     * @param fileTo
     */
    public static boolean copyFile(final String fileFrom, final String fileTo) {

        // Despite its name, this moves the file. An existing destination is deleted first so the
        // rename has a free target, and the result is the flag returned by renameTo. A missing
        // source returns false and leaves the destination untouched.
        File sourceFile = new File(fileFrom);
        File destFile = new File(fileTo);

        if(!sourceFile.exists()) {
            return false;
        }

        if (destFile.exists()) {
            destFile.delete();
        }

        return sourceFile.renameTo(destFile);
    }

    /**
     * 常に true を返します。
     *
     * @return true
     */
    public static boolean compareFile() {
        return true;
    }

    public static boolean deleteFile(final String filePath) {
        // Returns false both when the file does not exist and when delete fails.
        final File tmpFile = new File(filePath);
        if (tmpFile.exists()) {
            return tmpFile.delete();
        } else {
            return false;
        }
    }

    public static String getAssetFile(final Context context, final String filePath) {
        // Reads the asset line by line with the platform default charset and appends "\n" after
        // every line. For example, "a\r\nb" becomes "a\nb\n". A missing asset surfaces as a
        // RuntimeException.
        final AssetManager assetManager = context.getResources().getAssets();
        String line;
        BufferedReader bufReader = null;
        final StringBuilder builder = new StringBuilder();

        try {
            final InputStream is = assetManager.open(filePath);
            bufReader = new BufferedReader(new InputStreamReader(is));

            while ((line = bufReader.readLine()) != null) {
                builder.append(line + "\n");
            }

        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
        return builder.toString();
    }

    /**
     * データファイルのパスを作成します。
     *
     * @param packageName
     * @param fileName
     * @return ファイルのパス
     */
    public static String getDataFilePath(final String packageName, final String fileName) {
        // Builds the path by plain concatenation: package x.y and name a.txt give
        // /data/data/x.y/files/a.txt. An empty name yields the files directory with a trailing
        // slash, which the zip callers use as their output root.
        final StringBuffer filemName = new StringBuffer();
        filemName.append("/data/data/");
        filemName.append(packageName);
        filemName.append("/files/");
        filemName.append(fileName);
        return filemName.toString();
    }

    /**
     * サーバーからハンバーガ〜ファイルをダウンロードして、ローカルストレージに解凍します。
     * @param context
     * @return trueは、解凍が正常に処理されました。falseは解凍処理でエラーが発生しました。
     */
    public static boolean getHamburgerZipFile(Context context){
        InputStream input = null;
        ZipInputStream zipInput = null;

        // The context must be the GalveVexApplication instance, because it is cast to read the URL
        // and the user agent.
        GalveVexApplication galvevexApplication = (GalveVexApplication) context;

        String hamburgerUrl = galvevexApplication.getServerHamburgerUrl();

        try {
            // Uses a 3 s connect timeout, a 30 s socket read timeout, browser-compatible cookies
            // and the app's user agent; every downloader below repeats these settings.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(hamburgerUrl);


            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                input = entity.getContent();
                zipInput = new ZipInputStream(input);
                // Entries are written under the app's files directory, and the second prefix
                // bounds where any entry may land. Extraction errors arrive as a RuntimeException
                // and are caught below, so the method returns false.
                upzipHamburgerFile(zipInput, getDataFilePath(context.getPackageName(), ""), "/data/data/jp.galvevex.ar/files");
            } else {
                return false;
            }

            return true;

        } catch (Exception ex) {
            return false;
        } finally {
            if(null != zipInput) {
                try {
                    zipInput.close();
                } catch (IOException e) {
                    // A failed close returns false even after a successful extraction, because a
                    // return inside finally replaces the earlier return value.
                    return false;
                }
            }
        }
    }

    /**
     * ファイルダウンロードURLのお知らせファイルを取得します。
     *
     * @param context
     * @param urlpath
     * @param coding
     * @param fileName
     * @return
     */
    public static String getIpatNotice(final Context context, final String urlpath, final String coding, final String fileName) {
        String rtnStr = null;

        HttpResponse response;

        try {
            GalveVexApplication galvevexApplication = (GalveVexApplication) context;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(urlpath);

            response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                // The body is decoded with the caller's charset and written to fileName_bk before
                // being copied over fileName. fileName is therefore replaced only after the whole
                // body has been saved.
                rtnStr = EntityUtils.toString(entity, coding);
                saveText(context, fileName + "_bk", rtnStr);
                copyFile(context.openFileInput(fileName + "_bk"), context.openFileOutput(fileName, Context.MODE_PRIVATE));

                // Returns the text read back from disk, not rtnStr, so the result goes through the
                // same save and load path as cached content.
                return FileUtil.loadText(context, fileName);

            } else {
                // ネットワークエラー
                return FileUtil.loadText(context, fileName);
            }
        } catch (final Exception ex) {
            // rri0002.txt が無い場合は g_rri1002.txt を読み込む
            try {
                // If fileName is rri0002.txt and no local copy exists, g_rri1002.txt is read from
                // private files; otherwise the local fileName is read. If that read throws
                // (loadText wraps a missing file in a RuntimeException), the bundled asset
                // g_rri1002.txt is returned.
                String org_file = "g_rri1002.txt";
                if ("rri0002.txt".equals(fileName)) {
                    File tmpNg = new File(context.getFilesDir().getPath() + "/" + fileName);
                    if (!tmpNg.exists()) {
                        return FileUtil.loadText(context, org_file);
                    }
                }
                return FileUtil.loadText(context, fileName);
            } catch (final Exception e) {
                return FileUtil.getAssetFile(context, "g_rri1002.txt");
            }
        }
    }

    /**
     * 個人情報のファイルをURLを元に場所より取得します。
     *
     * @param context
     *            アプリのコンテクスト
     * @return 個人情報ファイルの内容
     */
    public static String getPersonalInfoFileFromUrl(final Context context) {
        GalveVexApplication galvevexApplication = (GalveVexApplication) context;
        // The loaded flag is cleared first and set only on a 200 response. After a network error
        // it therefore stays false even though cached text is returned.
        galvevexApplication.setPersonalInfoFileLoaded(false);
        final String personalUrl = galvevexApplication.getPersonalInfoUrl();

        HttpResponse response;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(personalUrl);

            response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                galvevexApplication.setPersonalInfoFileLoaded(true);

                HttpEntity entity = response.getEntity();
                // Always decoded as Shift_JIS, whatever the response headers say.
                final String str = EntityUtils.toString(entity, "Shift_JIS");
                saveText(context, "kojin.txt" + "_bk", str);
                copyFile(context.openFileInput("kojin.txt" + "_bk"),
                        context.openFileOutput("kojin.txt", Context.MODE_PRIVATE));

                return FileUtil.loadText(context, "kojin.txt");
            } else {
                // ネットワークエラー
                return FileUtil.loadText(context, "kojin.txt");
            }

        } catch (final Exception ex) {
            // Any failure lands here, including a non-200 response when no local kojin.txt exists,
            // and the bundled asset of the same name is returned.
            return FileUtil.getAssetFile(context, "kojin.txt");
        }
    }

    /**
     * 設定ファイルの取得を行います。
     *
     * @param context
     * @param urlpath
     * @param coding
     * @param fileName
     * @param version
     * @return
     */
    public synchronized static String getSettingFile(final Context context, final String urlpath, final String coding, final String fileName,
            final double version) {
        // The method is synchronized on the FileUtil class, so two calls never write the _bk and
        // target files at the same time.
        OutputStream os = null;
        FileInputStream fis = null;
        String rtnStr = null;

        HttpResponse response;
        try {
            GalveVexApplication galvevexApplication = (GalveVexApplication) context;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(urlpath);

            response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                rtnStr = EntityUtils.toString(entity, coding);
                saveText(context, fileName + "_bk", rtnStr);

                // Compares the setting_version value that PreferencesUtil.getNewSetting gives for
                // the freshly saved _bk file with the caller's version, using exact double
                // equality. Example: caller 1.2 and server 1.2 returns the current local file and
                // leaves _bk unpromoted; server 1.3 copies _bk over fileName. A value that cannot
                // be parsed throws NumberFormatException, which is handled below.
                double s_version = Double.parseDouble(PreferencesUtil.getNewSetting(context, "setting_version", fileName + "_bk"));
                if (version == s_version) {
                    // 再ダウンロード必要なし
                    rtnStr = FileUtil.loadText(context, fileName);
                    return rtnStr;
                }
                // The streams are held in locals so that finally can close them if copyFile throws
                // before it closes them itself.
                fis = context.openFileInput(fileName + "_bk");

                os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                // ファイルコピー
                copyFile(fis, os);
                LogUtil.d("--- file update " + fileName + " ---");
            } else {
                // ネットワークエラー
                return FileUtil.loadText(context, fileName);
            }

            return FileUtil.loadText(context, fileName);
        } catch (final NumberFormatException nfe) {
            // バージョンなし
            LogUtil.d("--- file update error " + fileName + " ---");
            // With no usable version, the bundled asset of the same name is returned, not the
            // previous local copy.
            rtnStr = getAssetFile(context, fileName);
            return rtnStr;
        } catch (final Exception ex) {
            LogUtil.d("--- file update error " + fileName + " ---");
            // Any other failure, including a missing local file after a non-200 response, also
            // falls back to the asset named fileName.
            rtnStr = getAssetFile(context, fileName);
            return rtnStr;
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
            } catch (final IOException e) {
            }
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (final IOException e) {
            }
        }

    }

    /**
     * term ファイルをURLから取得し、その内容を返します。
     *
     * @param context
     *            アプリのコンテクスト
     * @return ファイルの内容
     */
    public static String getTermFileFromUrl(final Context context) {
        GalveVexApplication galvevexApplication = (GalveVexApplication) context;
        galvevexApplication.setTermFileLoaded(false);
        // Working mode "1" selects g_rri1001.txt; every other mode, including null, uses
        // rri0001.txt. The download URL is the same in both cases.
        String fName = "rri0001.txt";

        if ("1".equals(galvevexApplication.getWorkingMode())) {
            fName = "g_rri1001.txt";
        }

        final String termUrl = galvevexApplication.getTermUrl();

        HttpResponse response;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(termUrl);

            response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                galvevexApplication.setTermFileLoaded(true);

                HttpEntity entity = response.getEntity();
                final String str = EntityUtils.toString(entity, "Shift_JIS");
                saveText(context, fName.concat("_bk"), str);
                copyFile(context.openFileInput(fName.concat("_bk")), context.openFileOutput(fName, Context.MODE_PRIVATE));

                return FileUtil.loadText(context, fName);
            } else {
                // ネットワークエラー
                return FileUtil.loadText(context, fName);
            }

        } catch (final Exception ex) {
            // rri0001.txt が無い場合は g_rri1001.txt を読み込む
            try {
                String org_file = "g_rri1001.txt";
                // The fallback to g_rri1001.txt only applies in the rri0001.txt mode. In mode "1"
                // the local file read and the asset fallback both use g_rri1001.txt.
                if ("rri0001.txt".equals(fName)) {
                    File tmpNg = new File(context.getFilesDir().getPath() + "/" + fName);
                    if (!tmpNg.exists()) {
                        return FileUtil.loadText(context, org_file);
                    }
                }
                return FileUtil.loadText(context, fName);
            } catch (final Exception e) {
                return FileUtil.getAssetFile(context, "g_rri1001.txt");
            }
        }

    }

    /**
     * ファイルダウンロードURLのお知らせファイルを取得します。
     *
     * @param context
     * @param urlpath
     * @param coding
     * @param fileName
     * @return
     */
    public static String getUmacaNotice(final Context context, final String urlpath, final String coding, final String fileName) {
        String rtnStr = null;

        HttpResponse response;

        try {
            GalveVexApplication galvevexApplication = (GalveVexApplication) context;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.cookie-policy", org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);
            httpClient.getParams().setParameter("http.connection.timeout", 3000);
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, galvevexApplication.getUserAgent());
            HttpGet httpGet = new HttpGet(urlpath);

            response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                rtnStr = EntityUtils.toString(entity, coding);
                saveText(context, fileName + "_bk", rtnStr);
                copyFile(context.openFileInput(fileName + "_bk"), context.openFileOutput(fileName, Context.MODE_PRIVATE));

                return FileUtil.loadText(context, fileName);
            } else {
                // ネットワークエラー
                return FileUtil.loadText(context, fileName);
            }

        } catch (final Exception ex) {
            // rri0003.txt が無い場合は g_rri1003.txt を読み込む
            try {
                // Uses the same fallback chain as getIpatNotice, with rri0003.txt and
                // g_rri1003.txt.
                String org_file = "g_rri1003.txt";
                if ("rri0003.txt".equals(fileName)) {
                    File tmpNg = new File(context.getFilesDir().getPath() + "/" + fileName);
                    if (!tmpNg.exists()) {
                        return FileUtil.loadText(context, org_file);
                    }
                }
                return FileUtil.loadText(context, fileName);
            } catch (final Exception e) {
                return FileUtil.getAssetFile(context, "g_rri1003.txt");
            }
        }
    }

    /**
     * ファイルの中身を読み込みます。
     *
     * @param context
     * @param fileName
     * @return
     */
    public static byte[] loadBinary(final Context context, final String fileName) throws IOException {
        // fileName is relative to the app's private files directory. An empty file returns null,
        // because the loop never allocates a buffer.
        byte[] tmpByte = null;

        final FileInputStream fin = context.openFileInput(fileName);
        final BufferedInputStream bis = new BufferedInputStream(fin);
        for (;;) {
            final int size = bis.available();
            if (size <= 0) {
                break;
            }
            tmpByte = new byte[size];
            bis.read(tmpByte);
        }

        bis.close();
        fin.close();
        return tmpByte;
    }

    /**
     * ファイルの中身を読み込みます。
     *
     * @param context
     * @param fileName
     * @return
     */
    public static String loadText(final Context context, final String fileName) throws IOException {
        byte[] tmpByte = null;
        try {
            // Reads available() bytes and decodes them with the platform default charset, matching
            // saveText's getBytes(). A missing file becomes a RuntimeException, which the
            // downloaders catch to choose a fallback.
            final FileInputStream fin = context.openFileInput(fileName);
            tmpByte = new byte[fin.available()];
            fin.read(tmpByte);
            return new String(tmpByte);
        } catch (final FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ファイルを解凍する処理です。
     *
     * @param path
     * @param fileName
     * @param extPath
     *            出力先のファイルパス
     * @param extPathSelect
     *            出力先として許可するパス
     * @return
     */
    private static boolean meltFile(final String path, final String fileName, final String extPath, final String extPathSelect) {
        try {
            // Canonicalizes extPath first, so ".." segments and symlinks are resolved before the
            // prefix test. A path outside extPathSelect throws, and the method returns false
            // without writing anything.
            final File parentPath = new File(extPath).getCanonicalFile();
            if (!parentPath.getPath().startsWith(extPathSelect)) {
                throw new IOException("this file path is invalid.");
            }
            // Creates any missing parent directories of the output file, not the file itself.
            final File f1 = new File(parentPath.getParent());
            if (!f1.exists()) {
                f1.mkdirs();
            }
            // Reopens the archive and looks up the entry by name, so unzip opens the zip once to
            // list it and once more for each entry.
            final ZipFile zfile = new ZipFile(path);
            final ZipEntry entry = zfile.getEntry(fileName);
            final InputStream in = zfile.getInputStream(entry);
            final OutputStream out = new FileOutputStream(extPath);
            final byte[] buf = new byte[4096];
            for (;;) {
                final int len = in.read(buf);
                if (-1 == len) {
                    break;
                }
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            zfile.close();
            return true;
        } catch (final Exception e) {
            // 何もしない。
            return false;
        }
    }

    /**
     * フォルダ内のファイルを削除します。
     *
     * @param path
     *            削除するフォルダ
     * @param exds
     *            削除するファイルの種類(拡張子)
     */
    public static boolean removeFile(final String path, final String[] exds) {
        try {
            // A missing folder counts as success. Only names ending in one of exds are deleted:
            // exds {".zip"} removes a.zip but keeps a.txt. Individual delete results are ignored.
            // If path is a plain file, listFiles returns null, and the resulting exception makes
            // the method return false.
            final File f = new File(path);
            if (!f.exists()) {
                // 何もせずに抜ける・・・
            } else {
                File[] fs = f.listFiles();
                for (File fs2 : fs) {
                    for (int i = 0; i < exds.length; i++) {
                        // 削除対象N種類のパターンに一致したら
                        if (fs2.getName().endsWith(exds[i])) {
                            fs2.delete();
                        }
                    }
                }
            }
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ファイルを保存します。
     *
     * @param context
     * @param outBin
     * @param fileName
     */
    public static void saveBinary(final Context context, final byte[] outBin, final String fileName) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file instead of appending to it.
        final FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        out.write(outBin);
        out.close();
    }

    /**
     * ファイルを保存します。
     *
     * @param context
     * @param fileName
     * @param outText
     */
    public static void saveText(final Context context, final String fileName, final String outText) throws IOException {
        // Encodes the text with the platform default charset and replaces any previous content of
        // the file.
        context.openFileOutput(fileName, Context.MODE_PRIVATE).write(outText.getBytes());
    }

    /**
     * assetのzipファイルをローカルストレージに解凍します。
     *
     * @param context
     * @param hamburgerPath
     */
    public static void unZipHamburgerFromAssets(final Context context, final String hamburgerPath) {
        InputStream input = null;
        ZipInputStream zipInput = null;
        try {
            // ファイルの解凍処理
            String pathTo = getDataFilePath(context.getPackageName(), "");

            try {
                AssetManager assetManager = context.getAssets();
                // hamburgerPath is a path inside the APK assets.
                input = assetManager.open(hamburgerPath);
                zipInput = new ZipInputStream(input);

                upzipHamburgerFile(zipInput, pathTo, "/data/data/jp.galvevex.ar/files");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Errors are only printed, including a failed prefix check raised as a
                // RuntimeException by upzipHamburgerFile, so callers receive no result to test.
                e.printStackTrace();
            }
        } finally {
            if (null != zipInput) {
                try {
                    zipInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static List<String> unzip(final String inFname, final String extPath, final String extPathSelect, final boolean isRemove) {
        // Returns null only when inFname does not exist. Otherwise it returns the name of every
        // entry visited, even entries meltFile could not write, and an error partway through
        // returns the names gathered so far.
        ArrayList<String> fNameList = new ArrayList<String>();
        final File file = new File(inFname);
        try {
            if (file.exists()) {
                ZipFile zipFile = new ZipFile(inFname);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    fNameList.add(entry.getName());
                    // The output path is extPath plus the raw entry name, so extPath must end with
                    // a separator: "/x/files/" + "a.txt" gives "/x/files/a.txt".
                    meltFile(inFname, entry.getName(), extPath + entry.getName(), extPathSelect);
                }
                zipFile.close();
            } else {
                // ファイルなし
                return null;
            }

        } catch (final Exception ex) {
            // ファイルエラー
        } finally {
            // With isRemove set, the archive is deleted in every outcome, including errors; the
            // early null return also passes through here when the file is absent.
            if (isRemove && file.exists()) {
                file.delete();
            }
        }
        return fNameList;
    }

    /**
     * ZIPストリームを指定のパスに解凍します。
     *
     * @param zipInput
     * @param outPath
     * @param extPathSelect
     *            出力先として許可するパス
     */
    private static void upzipHamburgerFile(final ZipInputStream zipInput, final String outPath, final String extPathSelect) {
        File dstFile = null;
        OutputStream dst = null;
        // A 1 MB buffer is allocated once and reused for every entry.
        byte buf[] = new byte[1024 * 1024];

        try {
            // The root itself must canonicalize under extPathSelect, and it is created if it is
            // missing.
            final File parentPath = new File(outPath).getCanonicalFile();
            if (!parentPath.getPath().startsWith(extPathSelect)) {
                throw new IOException("this file path is invalid.");
            }
            if (!parentPath.exists()) {
                parentPath.mkdirs();
            }
            for (;;) {
                final ZipEntry entry = zipInput.getNextEntry();
                if (null == entry) {
                    break;
                }
                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then
                    // children.
                    dstFile = new File(outPath + File.separator + entry.getName()).getCanonicalFile();
                    if (!dstFile.getPath().startsWith(extPathSelect)) {
                        throw new IOException("this file path is invalid.");
                    }
                    dstFile.mkdir();
                    continue;
                }
                // Each name is joined to outPath and canonicalized. A name whose ".." climbs out
                // of extPathSelect aborts the whole extraction with a RuntimeException, and files
                // already written remain on disk.
                dstFile = new File(outPath + File.separator + entry.getName()).getCanonicalFile();
                if (!dstFile.getPath().startsWith(extPathSelect)) {
                    throw new IOException("this file path is invalid.");
                }
                // The entry's parent directory must already exist. This holds when directory
                // entries come before the files inside them.
                dstFile.createNewFile();

                dst = new FileOutputStream(dstFile);
                for (;;) {
                    final int size = zipInput.read(buf);
                    // read returns -1 at the end of the current entry, which ends this file's
                    // copy; getNextEntry then moves to the next entry.
                    if (size <= 0) {
                        break;
                    }
                    dst.write(buf, 0, size);
                }
                dst.close();
            }
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != dst) {
                    dst.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
