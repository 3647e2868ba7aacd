/*
 * Reads and writes the app's fixed set of data files and loads the stored user record. writeToFile
 * and readFromFile map each FileName value to a constant file name. User data and the message list
 * live in app-private storage, while the init and version files go to a caller-given directory.
 * Reads go through openStream, which returns null instead of throwing when a file is empty or
 * cannot be opened. loadUserFromFile turns the user file's JSON into a User with Gson.
 */
package no.torsadex;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.torsadex.data.User;
import no.torsadex.smartly.utils.StreamUtility;

public class FileHandler
{
    /**
     * Each value maps to exactly one of the file-name constants below in both writeToFile and
     * readFromFile.
     */
    public enum FileName {USERDATA,INITDATA,VERSION,MESSAGELIST}
    public static final String USERDATAFILE = "UserData2.json";
    public static final String INITXMLFILE = "init.xml";
    public static final String VERSIONFILE = "lastVersion";
    public static final String MESSAGESFILE = "Messages.json";

    /**
     * Used only for reading private files; writeFile instead uses Global.getContext(), which may
     * be the current activity.
     */
    private Context context;

    protected FileHandler(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * For USERDATA and MESSAGELIST, directoryPath is ignored and the file goes to private storage;
     * for the other two, a null or empty path also falls back to private storage inside writeFile.
     */
    public void writeToFile(FileName fileName, String directoryPath, String data)
    {
        switch(fileName) {
            case USERDATA:
                writeFile(USERDATAFILE, null, data);
                break;
            case INITDATA:
                writeFile(INITXMLFILE, directoryPath, data);
                break;
            case VERSION:
                writeFile(VERSIONFILE, directoryPath, data);
                break;
            case MESSAGELIST:
                writeFile(MESSAGESFILE, null, data);
                break;
        }
    }

    /**
     * A null workingDirectory reads from app-private storage; null comes back when the file is
     * missing, empty or unreadable, so callers must check before reading.
     */
    public InputStream readFromFile(FileName fileName, File workingDirectory)
    {
        InputStream inputStream = null;
        switch(fileName)
        {
            case USERDATA:
                inputStream = openStream(workingDirectory, USERDATAFILE);
                break;
            case INITDATA:
                inputStream = openStream(workingDirectory, INITXMLFILE);
                break;
            case VERSION:
                inputStream = openStream(workingDirectory, VERSIONFILE);
                break;
            case MESSAGELIST:
                inputStream = openStream(workingDirectory, MESSAGESFILE);
                break;
            // Reached only for a FileName value not listed above, in which case null is returned.
            default:
                Debugger.e("file", "readFromFile requested unknown file " + fileName);
        }
        return inputStream;
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory; failed
     * deletes are not reported.
     */
    public void deleteRecursively(File p)
    {
        if (p == null || !p.exists())
            return;

        if (p.isDirectory())
        {
            File[] files = p.listFiles();
            // listFiles returns null on an I/O error, and the children are then skipped.
            if (files != null)
                for(File f : files)
                    deleteRecursively(f);
        }

        p.delete();
    }

    /**
     * Existing contents are replaced, not appended, and the text is encoded with Global.CHARSET.
     * IOExceptions only print a stack trace, so callers cannot tell whether the write succeeded.
     */
    private static void writeFile(String fileName, String directory, String fileContents) {
        FileOutputStream outputStream = null;
        try {
            if(directory == null || directory.length() <= 0) {
                outputStream = Global.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                File file = new File(directory);
                // Missing parent directories are created so that a path not yet on disk can still
                // be written.
                if (!file.exists())
                    file.mkdirs();
                file = new File(file, fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }

                outputStream = new FileOutputStream(file);
            }
            outputStream.write(fileContents.getBytes(Global.CHARSET));
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether or not the write succeeded.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    public List<File> getGuiImages(File targetDir)
    {
        // Keeps every entry except XML files and the version file, so subdirectories are returned
        // too.
        File[] guiImages = targetDir.listFiles(new FilenameFilter(){ public boolean accept(File file, String name){ return !name.endsWith(".xml") && !name.equals(VERSIONFILE); } });
        // listFiles returns null when targetDir is not a readable directory; an empty list is
        // returned instead so the @NonNull contract holds.
        return guiImages != null ? Arrays.asList(guiImages) : new ArrayList<File>();
    }

    private InputStream openStream(File workingDirectory, String filename)
    {
        try
        {
            if(workingDirectory != null) {
                File file = new File(workingDirectory, filename);
                // length() is 0 both for an empty file and for a missing one, so both are logged
                // as 0 bytes and yield null.
                if (file.length() > 0)
                    return new FileInputStream(file);
                else
                    Debugger.e("file", "File " + workingDirectory+"/"+filename + " is 0 bytes");
            }
            else {
                InputStream stream = context.openFileInput(filename);
                // An available() count of zero is treated as an empty file; the stream is closed
                // before returning null so it is not left open.
                if(stream.available() > 0)
                    return stream;
                stream.close();
                Debugger.e("file", "File " + filename + " is 0 bytes");
            }
        }
        catch (IOException e) {
            new StringBuilder("Could not read file: ").append(workingDirectory!= null ? workingDirectory.getPath():"<directory null>").append(" FileName=").append(filename);
        }
        return null;
    }

    /**
     * When Gson is given null JSON text it returns null, and Global.getUser then substitutes a new
     * User.
     */
    public User loadUserFromFile(){
        String userJson = null;
        InputStream inputStream = null;
        try{
            inputStream = readFromFile(FileHandler.FileName.USERDATA, null);
            userJson = StreamUtility.streamToString(inputStream);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                }
        }

        // Only fields annotated with @Expose are read from the JSON; Gson leaves all other fields
        // untouched.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(userJson, User.class);
    }
}
