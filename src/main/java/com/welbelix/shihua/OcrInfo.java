/*
 * Holds one recognition record, an ID and a result name, and converts it to and from a string map,
 * the form used in intents and passed to DataManager. Its picture is a copy of a given file stored
 * under UIApplication.mAppPath and named after the ID.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welbelix.lib.FileHelper;
import com.welbelix.lib.MapHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OcrInfo {
    public static final String OCR_ID_NAME = "id";

    public static final String OCR_DIGEST_NAME = "digest";

    public OcrInfo(){
    }


    public OcrInfo(Map<String, String> dic){
        ocrID = MapHelper.readString(dic, OCR_ID_NAME);
        digest=  MapHelper.readString(dic,OCR_DIGEST_NAME);
    }

    public String ocrID;
    public String digest;

    /**
     * Null fields are left out of the map, so the map constructor gets whatever
     * MapHelper.readString returns for a missing key.
     */
    public HashMap<String, String> encodeAsDic(){
        HashMap<String, String> dic = new HashMap<String, String>();


        if(ocrID!= null){
            dic.put(OCR_ID_NAME, ocrID);
        }
        if(digest != null){
            dic.put(OCR_DIGEST_NAME, digest);
        }
        return dic;
    }


    public Bitmap getImage(Activity ctx){
        return FileHelper.readImageFrom(UIApplication.mAppPath + ocrID +".txt",ctx);
    }
    /**
     * ocrID must be set first, since the target name is built from it; a null ocrID would give a
     * file named null.txt.
     */
    public void saveImage(String filepath){

        if(filepath != null) {
            File dst = new File(UIApplication.mAppPath + ocrID + ".txt");
            FileHelper.copyFile(new File(filepath),dst);
        }
    }
}
