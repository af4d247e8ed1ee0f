/*
 * Persists one Serializable object per file under the app's files directory with Java object
 * serialization, reads it back, and deletes it. All three methods build the path the same way:
 * file_name is appended directly to the directory's absolute path with no separator, so the same
 * string must be used to save, read and clear an entry. Failures are logged and swallowed, so
 * saving returns nothing, reading yields null and clearing yields false.
 */
package com.tencent.wns.util;

import android.content.Context;

import com.tencent.base.debug.Trace;
import com.tencent.base.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 将一个类序列化、反序列化到本地文件。
 * 
 * <p>
 * 该工具类目前通过JAVA的序列化机制实现。
 *
 */
public class ObjectStorageUtil {

	public static final String TAG = "ObjectStorageUtil";
	
	/**
	 * 将对象<code>T</code>写入本地文件
	 *
	 * @param <T> 对象类型
	 * @param ctx 上下文
	 * @param t 对象
	 * @param file_name 保存的文件名
	 */
	public static<T extends Serializable> void saveInfoToFile(Context ctx, T t, String file_name){
		File f = ctx.getFilesDir();
		try {
		    FileOutputStream fos = new FileOutputStream(f.getAbsolutePath() + file_name);
		    try {
		        ObjectOutputStream os = new ObjectOutputStream(fos);
		        os.writeObject(t);
		        os.close();
		    } finally {
		        // Runs even if the ObjectOutputStream constructor or writeObject throws. When
		        // os.close() has already closed the file stream, closing it again has no effect.
		        fos.close();
		    }
		    
		} catch (Throwable e) {
			Trace.e(TAG, "saveInfoToFile " + file_name, e);
		}		
		
	}
	
	/**
	 * 从本地文件中读取对象<code>T</code>
	 *
	 * @param <T> 对象类型
	 * @param ctx 上下文
	 * @param file_name 保存的文件名
	 * @return 对象，如果找不到对象，返回null
	 */
	@SuppressWarnings("unchecked")
	public static<T extends Serializable> T readInfoFromFile(Context ctx, String file_name) {
		T temp = null;
		try {
	        File f = ctx.getFilesDir();
			FileInputStream fis = new FileInputStream(f.getAbsolutePath() + file_name);
			try {
				ObjectInputStream is = new ObjectInputStream(fis);
				// The cast is unchecked because of erasure, so a stored object of another type
				// fails with ClassCastException only at the caller's assignment, not inside this
				// try.
				temp = (T)is.readObject();
				is.close();
			} finally {
				fis.close();
			}
		    
			
		} catch (Exception e) {			
			Trace.e(TAG, "readInfoFromFile " + file_name, e);
		}
		
		return temp;
	}
	
	/**
	 * 删除本地文件
	 *
	 * @param ctx 上下文
	 * @param file_name 文件名
	 * @return 删除成功返回true，文件不存在或删除失败返回false
	 */ 
	public static boolean clearInfo(Context ctx, String file_name){
		try {
			File f = ctx.getFilesDir();

			File obj_file = new File(f.getAbsolutePath() + file_name);
			
			// A missing path or a directory skips deletion and falls through to false.
			if( null != obj_file && obj_file.isFile()){
				return FileUtils.deleteFile(obj_file);
			}
			
		} catch (Throwable e) {
			Trace.e(TAG, "clearInfo " + file_name, e);
		}
		
		return false;
	}


}
