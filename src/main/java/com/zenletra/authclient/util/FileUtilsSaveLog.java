/*
 * Reads, writes, appends and deletes text files in the app's private files directory.
 * saveDataToFile replaces a file's content through Context.openFileOutput, appendMethodB adds to
 * the end of a file found from the application context's files directory path, loadDataFromFile
 * reads the text back, and deleteFile removes the file. I/O errors are printed and then swallowed,
 * so callers get no error signal and must check results by reading the file again.
 */
package com.zenletra.authclient.util;

import android.content.Context;
import android.text.TextUtils;

import com.zenletra.authclient.base.ApplicationRef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtilsSaveLog {

    /**
     * 描述：保存方法.
     *
     * @param data 将要保存在手机里面的字符串数据
     */
    public static void saveDataToFile(Context context, String data, String filename) {


        // Closing the writer in finally flushes its buffer; without the close, short data could
        // stay in memory and never reach the file.
        BufferedWriter bufferedWriter = null;
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            // The data is written exactly as given, with no separator or newline added, and
            // MODE_PRIVATE replaces any earlier content.
            bufferedWriter.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Nothing is added between appended chunks, so callers must put in their own record
     * separators; the path is the files directory plus "/" plus fileName.
     */
    public static void appendMethodB(String fileName, String content) {
        //打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
        try (FileWriter writer = new FileWriter(ApplicationRef.getInstance().getAppContext().getFilesDir().getPath()+"/"+fileName, true)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：从手机里面读取数据.
     *
     * @return 从手机里面获取的字符串数据
     */
    public static String loadDataFromFile(Context context, String filename) {

        // str is reused as the line variable below, so it ends the read loop holding null.
        String str = "";
        if (context != null && !TextUtils.isEmpty(filename)) {
            BufferedReader bufferedReader = null;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                FileInputStream fileInputStream = context.openFileInput(filename);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                // readLine drops line terminators and the lines are joined with nothing between
                // them, so a file holding "a\nb" loads as "ab".
                while ((str = bufferedReader.readLine()) != null) {
                    stringBuilder.append(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A missing file raises FileNotFoundException, which the IOException catch handles, so
            // that case and read errors return whatever was gathered, often "".
            return stringBuilder.toString();
        }
        // A null context or an empty filename gives "" without touching the disk.
        return "";
    }


    public static void deleteFile(String fileName){
        String filePath = ApplicationRef.getInstance().getAppContext().getFilesDir().getPath() + "/" + fileName;
        File file = new File(filePath);
        // The boolean result of delete is ignored, so a missing file or a failed delete passes
        // silently.
        file.delete();
    }


}
