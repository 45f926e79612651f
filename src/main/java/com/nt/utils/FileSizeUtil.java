/*
 * Measures a file or a whole folder tree in bytes and turns the total into either a double in a
 * chosen unit or a string with an automatic B, KB, MB or GB suffix. Both public size methods walk
 * folders with getFileSizes, which adds each file's length from getFileSize, then pass the total
 * to one of the two FormetFileSize overloads; formartFileSize formats a byte count given as text.
 */
package com.nt.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtil {
	
	/**
	 * Unit codes for getFileOrFilesSize; any other value makes it return 0.
	 */
	public static final int SIZETYPE_B = 1;//获取文件大小单位为B的double值  
	public static final int SIZETYPE_KB = 2;//获取文件大小单位为KB的double值  
	public static final int SIZETYPE_MB = 3;//获取文件大小单位为MB的double值
	public static final int SIZETYPE_GB = 4;//获取文件大小单位为GB的double值
	
	  
    /** 
     * 获取指定文件或指定文件夹的大小 
     * 
     * @param filePath 
     * @return double value :指定文件或指定文件夹的大小 
     */  
    public static double getFileOrFilesSize(String filePath,int sizeType){ 
    	
    	double ret = 0.0;
    	long blockSize = 0;  
    	File file = new File(filePath);
		try {  
            // On an exception the size stays 0, so an unreadable path reports as empty instead of
            // failing.
            blockSize = file.isDirectory() ? getFileSizes(file) :getFileSize(file);
			
        } catch (Exception e) {  
        	e.printStackTrace();  
        	Log.e("获取文件大小", "获取失败!");  
        }
        ret = FormetFileSize(blockSize, sizeType);  
        return ret;  
    } 
    
    
    /** 
     * 自动换算获取指定文件或指定文件夹的大小 ,最大扩展到GB为单位的double数值的大小, 加上单位(KB,MB等)
     * 
     * @param filePath 
     * @return 单位(KB,MB,GB), double value :指定文件或指定文件夹的大小  
     */  
    public static String getAutoFileOrFilesSize(String filePath){  
    	
    	File file = new File(filePath);
    	long blockSize = 0;  
		try {  
			blockSize = file.isDirectory() ? getFileSizes(file) :getFileSize(file);
        } catch (Exception e) {  
        	e.printStackTrace();  
        	Log.e("获取文件大小", "获取失败!");  
        }
		
        return FormetFileSize(blockSize);  
    } 
    
    
    
    /**
     * 获取单个文件的大小到btye单位
     * @param f
     * @return long value
     * @throws Exception
     */
    private static long getFileSize(File f)throws Exception{
    	long size = 0;  
    	// A missing path is created as an empty file and reported as 0 bytes; an existing file is
    	// opened and closed around length, so one that cannot be opened throws to the caller.
    	if(f.exists()){
			FileInputStream in = null;  
			in = new FileInputStream(f);  
			try {
				// The file length is used as the size.
				size = f.length();  
			} finally {
				in.close();
			}
    	}else{
    		f.createNewFile();
    		Log.e("获取文件大小", "文件不存在!");  
    	}
    	return size;
    }
    
    /**
     * 获取指定文件夹的总大小
     * @param f
     * @return long value
     * @throws Exception
     */
    private static long getFileSizes(File f)throws Exception{  
    	long size = 0;  
    	// Adds each child's size, recursing into subfolders.
    	File flist[] = f.listFiles();  
    	for(int i=0; i < flist.length; i++){  
    		if(flist[i].isDirectory()){  
    			size = size + getFileSizes(flist[i]);  
    		}else{  
    			size = size + getFileSize(flist[i]);  
    		}  
    	}
    	return size;  
    }
    
    
    /**
     * 自动换算转换文件大小
     */
    private static String FormetFileSize(long fileS) {
    	// Examples: 512 gives 512.00B, 1536 gives 1.50KB and 1572864 gives 1.50MB; the separator
    	// follows the default locale.
    	DecimalFormat df = new DecimalFormat("#.00");   
    	String retStr = "";  
    	if(fileS==0){  
    		retStr = "0B";  
    	}else if(fileS<1024){  
    		retStr = df.format((double)fileS)+"B";  
    	}else if(fileS<1048576){  
    		retStr = df.format((double)fileS/1024)+"KB";  
    	}else if(fileS<1073741824){  
    		retStr = df.format((double)fileS/1048576)+"MB";  
    	}else{  
    		retStr = df.format((double)fileS/1073741824)+"GB";  
    	}  
    	return retStr;  
    }
    
    /**
     * 转换文件大小单位(b/kb/mb/gb)
     */
    private static double FormetFileSize(long fileS, int sizeType) {
    	// US symbols keep a dot as the decimal point so Double.valueOf can parse the rounded text;
    	// with #.00, 512 bytes in KB formats as .50 and parses to 0.5.
    	DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
    	double fileSizeLong = 0;
    	switch (sizeType) {
        case SIZETYPE_B:
        	fileSizeLong = Double.valueOf(df.format((double) fileS));
            break;
        case SIZETYPE_KB:
        	fileSizeLong = Double.valueOf(df.format((double) fileS/1024));
            break;
        case SIZETYPE_MB:
        	fileSizeLong = Double.valueOf(df.format((double) fileS/1048576));
            break;
        case SIZETYPE_GB:
        	fileSizeLong = Double.valueOf(df.format((double) fileS/1073741824));
            break;
        default:
            break;
        }
    	return fileSizeLong;  
    }
    
	/*
	 * 转换文件大小
	 * return -->单位(kb,mb,gb等)
	 */
	public static String formartFileSize(String fileS){
		// Text that is not a number throws NumberFormatException. KB and larger keep one decimal,
		// e.g. 2469606195 gives 2.3GB; smaller values print whole bytes, and zero or negative
		// prints 0B.
		double fileSize = Double.parseDouble(fileS);
		
		StringBuffer sBuffer = new StringBuffer();
		
		double gMod = 1024 * 1024 * 1024;
		double mMod = 1024 * 1024;
		double kMod = 1024;
		
		DecimalFormat mFormat = new DecimalFormat("###.0");
		if(fileSize >= gMod){
			sBuffer.append(mFormat.format(fileSize/gMod));//配置适用于视频的格式化 2.3GB
			sBuffer.append("GB");
		}else if (fileSize >= mMod) {
			sBuffer.append(mFormat.format(fileSize/mMod));
			sBuffer.append("MB");
		}else if(fileSize >= kMod){
			sBuffer.append(mFormat.format(fileSize/kMod));
			sBuffer.append("KB");
		}else if (fileSize <kMod) {
			if(fileSize<= 0){
				sBuffer.append("0B");
			}
			else {
				sBuffer.append((int)fileSize);
				sBuffer.append("B");
			} 
		}
		
		return sBuffer.toString();
	}

   
    
}
