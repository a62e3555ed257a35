/*
 * Stores an app id in two places: encrypted by TokenCipher under the key saitokenfront in
 * SharedPreferences, and as an encrypted XML document in a file on external storage. saveAppId and
 * clearAppId update both copies, writing the file through saveAppIdToStorage. getAppId prefers the
 * preferences value and falls back to readAppIdFromStorage, which decrypts the file, parses it as
 * XML and reads the saitokenfront element's text. The file's data root gets that child only for a
 * non-empty id, so after clearing, a read returns null.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import yudo.work.saitosan.SaitoApplication;

//ログイン情報を保存しておくストレージに対するアクセス
public class LocalAppIdStore {
    /**
     * Null or empty data writes nothing and returns false. Otherwise it returns true once
     * preferences are queued, whatever the file write's result, which is ignored.
     */
    public boolean saveAppId(SharedPreferences prefs, String data){
        if (prefs != null && data != null && data.length() > 0) {
            TokenCipher cipher = new TokenCipher();
            String encrypted = cipher.encryptString(data);

            // SharedPreferencesに保存
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("saitokenfront", encrypted);
            // apply() writes asynchronously, so the value is visible through prefs immediately but
            // persisted later.
            edit.apply();

            saveAppIdToStorage(data);

            return true;
        }
        return false;
    }

    /**
     * Removes the preference and rewrites the file with an empty data root rather than deleting
     * it.
     */
    public boolean clearAppId(SharedPreferences prefs) {
        if (prefs == null) {
            return false;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("saitokenfront");
        edit.apply();
        saveAppIdToStorage(null);

        return true;
    }

    /**
     * A stored preference wins even if the file differs. The file is consulted only when prefs is
     * null or the key is absent.
     */
    public String getAppId(SharedPreferences prefs) {

        // SharedPreferencesから復号/復旧

        if (prefs != null) {
            String saitokenFront = prefs.getString("saitokenfront", null);
            if (saitokenFront != null) {
                TokenCipher cipher = new TokenCipher();
                return cipher.decryptToString(saitokenFront);
            }
        }

        // 読み込めない場合、外部ストレージから
        return readAppIdFromStorage();
    }
    /**
     * Logs only whether a value was found, masking the id.
     */
    public String readAppIdFromStorage() {
        String value = readXmlValue("saitokenfront");
        SaitoApplication.logDebug("appid", "readAppIdFromExternalStorage return "+(value != null ? "***" : null));

        return value;
    }

    /**
     * Returns null when storage is not mounted, the file is missing, the element is absent, or any
     * exception occurs during decryption or parsing.
     */
    public String readXmlValue(String key) {
        String value = null;
        if(isStorageAvailable() == false){
            return null;
        }

        try {
            File file = new File(getFilePath());
            if (file.exists() == false) {
                SaitoApplication.logDebug("saito", file.getAbsolutePath()+" not exist.");
                return null;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // If reading fails partway, the partial text is still decrypted; a resulting parse
            // failure lands in the outer catch and yields null.
            try {
                FileReader fileReader = new FileReader(file);
                BufferedReader inputStream = new BufferedReader(fileReader);
                String line = null;
                while ((line = inputStream.readLine()) != null) {
                    stringBuilder.append(line);
                    // Each line gets a trailing newline, so the text given to decryptToString ends
                    // with '\n'.
                    stringBuilder.append('\n');
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            TokenCipher cipher = new TokenCipher();
            String decrypted = cipher.decryptToString(stringBuilder.toString());

            StringReader sr = new StringReader(decrypted);
            InputSource is = new InputSource(sr);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            document.getDocumentElement().normalize();

            // Only the first matching element is used.
            NodeList nList = document.getElementsByTagName(key);
            Node node = nList.item(0);
            if (node != null) {
                value = node.getTextContent();
            } else {
                SaitoApplication.logDebug("saito", "not found key: "+key);

            }

        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
        }

        return value;
    }

    /**
     * Fixed hidden folder under the external storage root, shared by both read and write paths.
     */
    public final String getFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.appvendor/saitosan";
    }
    public final String getFilePath(){
        return getFolderPath() + "/app.dat";
    }
    /**
     * Read-only media is enough for reading; writing checks isStorageWritable instead.
     */
    public final boolean isStorageAvailable(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    public final boolean isStorageWritable(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);

    }

    /**
     * Serializes the id into XML, encrypts the whole document and overwrites the file. Returns
     * false if storage is not writable, the folder cannot be created, the path is not a directory,
     * or any exception occurs; a null id writes an empty root.
     */
    public boolean saveAppIdToStorage(String appid) {
        SaitoApplication.logDebug("saito", "try saveAppIdToExternalStorage() appId: "+(appid != null ? "***" : null));

        if(isStorageWritable()==false){
            SaitoApplication.logDebug("saito", "try saveAppIdToExternalStorage: false 1");

            return false;
        }

        try{

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "data");

            // appid
            if(appid != null && appid.length() > 0) {
                serializer.startTag(null, "saitokenfront");
                serializer.text(appid);
                serializer.endTag(null, "saitokenfront");
            }

            serializer.endTag(null, "data");
            serializer.endDocument();
            serializer.flush();

            // encryption
            TokenCipher cipher = new TokenCipher();
            String encrypted = cipher.encryptString(writer.toString());

            String folderPath = getFolderPath();
            File folder = new File(folderPath);
            // mkdirs runs only when the folder is missing; the directory check below covers an
            // existing plain file at that path.
            if (!folder.exists() && !folder.mkdirs()) {
                SaitoApplication.logDebug("saito", "fail folder.mkdirs() "+folderPath);
                return false;
            }
            if( !folder.isDirectory()){
                SaitoApplication.logDebug("saito", "fail folder.isDirectory() "+folderPath + " "+folder.isDirectory());
                return false;
            }

            File f = new File(getFilePath());
            FileOutputStream out=new FileOutputStream(f);
            // getBytes uses the platform default charset.
            out.write(encrypted.getBytes());
            out.close();

            SaitoApplication.logDebug("appid", "saveAppIdToExternalStorage() : " + (appid != null ? "***" : null) +" path: "+f.getAbsolutePath());
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
