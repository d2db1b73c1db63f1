/*
 * Keeps a GUID string in a file on external storage so it can be read back later. saveGuid first
 * deletes any directory named pelvarix006 directly under the storage root, then writes the GUID
 * through getGuidFile. loadGuid reads the same file through getGuidFile. Nothing is cached in
 * memory, and every failure is logged rather than thrown.
 */
package pelvarix;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public final class GuidStore
{

    /**
     * Builds the path Android/data/pelvarix006/vpadnguid006 under external storage. mkdirs runs on
     * every call, including reads, and its result is ignored, so a missing directory only surfaces
     * later as a failed create or read.
     */
    private static File getGuidFile()
    {
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
        File path = new File(folder, "/pelvarix006");
        path.mkdirs();

        return new File(path, "vpadnguid006");

    }

    public static void saveGuid(String guid)
    {
        try
        {
            // This directory lies directly under the storage root, not under Android/data, so it
            // is separate from the one getGuidFile writes into.
            File path = new File(Environment.getExternalStorageDirectory(), "/pelvarix006");
            if (path.exists())
            {
                deleteRecursive(path);
            }

            File f = getGuidFile();

            if (!f.exists())
            {
                f.createNewFile();
            }
            PrintStream out = null;
            try
            {
                // FileOutputStream truncates the file, so it always holds only the latest GUID.
                out = new PrintStream(new FileOutputStream(f));
                out.print(guid);
            }
            catch (FileNotFoundException ex)
            {
                Logger.e("AdSdkGuid", "saveGuid throw FileNotFoundException", ex);
            }
            finally
            {
                if (out != null)
                {
                    out.close();
                }
            }

        }
        catch (IOException ex)
        {
            // No failure reaches the caller, so a save cannot be confirmed except by calling
            // loadGuid afterwards.
            Logger.e("AdSdkGuid", "saveGuid throw IOException", ex);
        }
        catch (NullPointerException ex)
        {
            Logger.e("AdSdkGuid", "saveGuid throw NullPointerException", ex);
        }
        catch (Exception ex)
        {
            Logger.e("AdSdkGuid", "saveGuid throw Exception", ex);
        }

    }

    public static String loadGuid()
    {
        String guid = null;
        File f = getGuidFile();
        InputStream in = null;
        InputStreamReader ir= null;
        if ((f == null || f.exists()) && f.canRead())
        {

            try
            {
                in = new FileInputStream(f);
                ir= new InputStreamReader(in,"UTF-8");
                BufferedReader br=new BufferedReader(ir);
                StringBuffer strbuf=new StringBuffer();
                String temp="";
                // readLine drops line terminators, so a multi-line file comes back joined without
                // separators, and an empty file gives "".
                while((temp=br.readLine())!=null)
                {
                    strbuf.append(temp);
                }
                guid=strbuf.toString();
                br.close();
            }
            catch (UnsupportedEncodingException ex)
            {
                Logger.e("AdSdkGuid", "loadGuid throw UnsupportedEncodingException", ex);
            }
            catch (FileNotFoundException ex)
            {
                Logger.e("AdSdkGuid", "loadGuid throw FileNotFoundException", ex);
            }
            catch (IOException ex)
            {
                Logger.e("AdSdkGuid", "loadGuid throw IOException", ex);
            }
            finally
            {
                if(in!=null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ex)
                    {
                        Logger.e("AdSdkGuid", "loadGuid in.close throw IOException", ex);
                    }
                }

                if(ir!=null)
                {

                    try
                    {
                        ir.close();
                    }
                    catch (IOException ex)
                    {
                        Logger.e("AdSdkGuid", "loadGuid ir.close throw IOException", ex);
                    }
                }

            }
        }

        // Null when the file is unreadable or reading failed.
        return guid;
    }

    /**
     * Deletes depth-first, removing files and subdirectories before the directory itself. It
     * returns the result of the final delete, which is false for a path that does not exist.
     */
    private static boolean deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.exists())
        {
            File[] files = fileOrDirectory.listFiles();
            if (files == null)
            {
                return true;
            }
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteRecursive(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return (fileOrDirectory.delete());
    }

}
