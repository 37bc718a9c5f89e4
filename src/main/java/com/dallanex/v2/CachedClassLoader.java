/*
 * Loads classes directly from .class files found under the class path entries or the working
 * directory. It defines a class again whenever its file's modification time is newer than the one
 * recorded for that name. newInstance creates an object through a fresh loader and stamps
 * Reloadable objects with the file time. reload later compares that stamp with the file and, if
 * the file is newer, builds an instance of the redefined class and copies its non-final
 * underscore-prefixed fields. setField assigns configuration strings to primitive or String fields
 * by reflection, and the class record table is static and shared by all loader instances.
 */
package com.dallanex.v2;

import com.dallanex.util.Log4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * 
 * 重载类型的类加载器<br>
 * 从class path中的.class文件加载类并缓存,以.class文件的修改日期为准加载最新版本<br>
 * 重载<code>{@link com.dallanex.v2.Reloadable Reloadable}</code>对象时,
 * 新实例保留旧实例中以"_"起始的非final字段的值<br>
 * 并支持以字符串配置值设置对象的原始类型及String类型字段
 * @see com.dallanex.v2.Reloadable
 * @see com.dallanex.v2.CachedClassLoader#reload
 * @see com.dallanex.v2.CachedClassLoader#setField
 */
public class CachedClassLoader extends ClassLoader
{
	private static final Log4j log = new Log4j("CCL");
	private static final Hashtable<String, ClassInfo> classCache = new Hashtable<String, ClassInfo>();
	/**
	 * Split on the platform path separator, with the given defaults when either property is
	 * absent; a jar entry never yields an existing file, so its classes fall to the system loader.
	 */
	private static final String[] classPaths = System.getProperty("java.class.path", "classes").split(System.getProperty("path.separator", ";"));

	/**
	 * 重载目的
	 * @param oldObj (重载接口实例).
	 * @return 目的对象实例(转型需Cast).
	 * @exception NullPointerException oldObj==null 
	 * @see com.dallanex.v2.CachedClassLoader
	 */
	public static Object reload(Reloadable oldObj)
	{
		long lastMod = oldObj.getLastLoad();
		ClassInfo ci = classCache.get(oldObj.getClass().getName());
		// A class never loaded through this loader has no record, so the object is returned
		// unchanged; so is it when the file is not newer than the object's stamp.
		if(ci == null)
			return oldObj;
		long fileMod = new File(ci.file).lastModified();
		if(fileMod <= lastMod)
			return oldObj;
		

		Class oldClazz = oldObj.getClass();
		String clsName = oldClazz.getName();
		Field[] oldFields = oldClazz.getDeclaredFields();
		Field.setAccessible(oldFields, true);

		Class newClazz;
		Object newObj;
		try
		{
			for(int i=0;;)
			{
				try
				{
					// A fresh loader is used for each reload, because one class loader can define
					// a given class name only once.
					newClazz = new CachedClassLoader().loadClass(clsName);
					break;
				}
				catch(ClassFormatError e)
				{
					// 类文件格式错误时延迟1秒重试,最多重试10次
					log.warn(e);
					// Retried after 1 s sleeps, up to 10 times, then rethrown. An interrupt during
					// the sleep restores the interrupt flag and rethrows at once; the error
					// propagates out of reload, since only exceptions are caught below.
					if(i < 10)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException x)
						{
							Thread.currentThread().interrupt();
							throw e;
						}
						i++;
					}
					else
						throw e;
				}
			}
			
			// 实例化
			newObj = newClazz.newInstance();
			
			// 参数同步
			int index;
			String fname;
			Field newField;
			// Only declared fields whose names start with "_" are copied, each into a same-named
			// non-final field of the new class. For example _count carries over, while count keeps
			// the new instance's initial value. Missing fields are logged and skipped, and a type
			// mismatch raises an IllegalArgumentException that is logged.
			for(index = 0;index < oldFields.length;index ++)
			{
				fname = oldFields[index].getName();
				if(fname.startsWith("_"))
				{
					try
					{
						newField = newClazz.getDeclaredField(fname);
						if(!Modifier.isFinal(newField.getModifiers()))
						{
							newField.setAccessible(true);
							newField.set(newObj, oldFields[index].get(oldObj));
						}
					}
					catch(NoSuchFieldException ignr)
					{
						log.debug(ignr.toString());
					}
					catch(IllegalAccessException ignr)
					{
						log.debug(ignr.toString());
						
					}
					catch(RuntimeException e)
					{
						log.error(e);
					}
				}
			}
			// Stamped with the file time just recorded, so the next reload returns this object
			// unchanged until the file changes again.
			if(newObj instanceof Reloadable)
			{
				((Reloadable)newObj).setLastLoad(classCache.get(clsName).lastModify);
			}
			log.info("reload ",clsName);
			return newObj;
		}
		catch(InstantiationException e)
		{
			log.warn(e);
		}
		catch(IllegalAccessException e)
		{
			log.warn(e);
		}
		catch(ClassNotFoundException e)
		{
			log.warn(e);
		}
		catch(RuntimeException e)
		{
			log.warn(e);
		}
		
		// Any caught failure returns the old object, so callers keep using it.
		log.warn("reload ",clsName," failed!");
		return oldObj;
	}
	/**
	 * 设置字段
	 * @param obj 目标object
	 * @param fname 字段名
	 * @param fvalue 字段值
	 */
	public static void setField(Object obj, String fname, String fvalue)
	{
		try
		{
			// Only fields declared by the object's own class are found; inherited ones take the
			// NoSuchFieldException branch and are skipped with a log line.
			Field field = obj.getClass().getDeclaredField(fname);
			if(!Modifier.isFinal(field.getModifiers()))
			{
				field.setAccessible(true);
					
				Class fcls = field.getType();
				// The string is parsed to the field's type and written only when it differs from
				// the current value, so reapplying the same configuration logs nothing.
				if(fcls.isPrimitive())
				{
					if(fcls.equals(boolean.class))
					{
						// Boolean.valueOf yields true only for "true" in any case; any other text
						// sets false.
						boolean b = field.getBoolean(obj), n = Boolean.valueOf(fvalue);
						if(b != n)
						{
							field.setBoolean(obj, n);
							log.debug(fname,": ",b," => ",n);
						}
					}
					else if(fcls.equals(char.class))
					{
						// Only the first character is used; an empty value throws, and the final
						// catch logs it.
						char c = field.getChar(obj), n = fvalue.charAt(0);
						if(c != n)
						{
							field.setChar(obj, n);
							log.debug(fname,": ",c," => ",n);
						}
					}
					else if(fcls.equals(byte.class))
					{
						// Out-of-range or non-numeric text throws NumberFormatException, which the
						// final catch logs, leaving the field unchanged.
						byte b = field.getByte(obj), n = Byte.parseByte(fvalue);
						if(b != n)
						{
							field.setByte(obj, n);
							log.debug(fname,": ",b," => ",n);
						}
					}
					else if(fcls.equals(short.class))
					{
						short s = field.getShort(obj), n = Short.parseShort(fvalue);
						if(s != n)
						{
							field.setShort(obj, n);
							log.debug(fname,": ",s," => ",n);
						}
					}
					else if(fcls.equals(int.class))
					{
						int i = field.getInt(obj), n = Integer.parseInt(fvalue);
						if(i != n)
						{
							field.setInt(obj, n);
							log.debug(fname,": ",i," => ",n);
						}
					}
					else if(fcls.equals(long.class))
					{
						long l = field.getLong(obj), n = Long.parseLong(fvalue);
						if(l != n)
						{
							field.setLong(obj, n);
							log.debug(fname,": ",l," => ",n);
						}
					}
					else if(fcls.equals(float.class))
					{
						float f = field.getFloat(obj), n = Float.parseFloat(fvalue);
						if(f != n)
						{
							field.setFloat(obj, n);
							log.debug(fname,": ",f," => ",n);
						}
					}
					else if(fcls.equals(double.class))
					{
						double d = field.getDouble(obj), n = Double.parseDouble(fvalue);
						if(d != n)
						{
							field.setDouble(obj, n);
							log.debug(fname,": ",d," => ",n);
						}
					}
					else
					{	
						log.info("未知原始数据类型: ",fcls);
					}
				}
				else
				{
					// Among reference types only String is supported; a null current value always
					// counts as different.
					if(fcls.equals(String.class))
					{
						Object o = field.get(obj);
						if(o == null || !o.equals(fvalue))
						{
							field.set(obj, fvalue);
							log.debug(fname,": ",o," => ",fvalue);
						}
					}
					else
					{
						log.info("不支持的数据类型: ",fcls);
					}
				}
			}
			else
			{
				log.info("field[", fname, "] is final member.");
			}
		}
		catch(NoSuchFieldException e)
		{
			// 字段未定义,不影响设置过程
			log.info("field[", fname, "] not define.");
		}
		catch(Exception e)
		{
			log.warn(e);
		}
	}
	/**
	 * 新建对象
	 * @param className class名称
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Object newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// Goes through loadClass, so a class found as a file is defined from it and recorded; the
		// recorded time, if any, is stamped on Reloadable objects for later reload checks.
		Class clazz = new CachedClassLoader().loadClass(className);
		Object obj = clazz.newInstance();
		if(obj instanceof Reloadable)
		{
			ClassInfo ci = classCache.get(className);
			if(ci != null)
				((Reloadable)obj).setLastLoad(ci.lastModify);
		}
		return obj;
	}
	
    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException 
    {
       	Class clas = null;
        // (1) 采用CachedClassLoader加载类(新建).
        File file = null;
		// Each class path entry is tried in order, then the working directory after the last one;
		// the first existing file wins and ends the search.
		for(int i = 0;i <= classPaths.length;i ++)
		{
        	String classFilename;
        	if(i == classPaths.length)
        		classFilename = "./"+name.replace('.', '/')+".class";
        	else
        		classFilename = classPaths[i]+"/"+name.replace('.', '/')+".class";
        	file = new File(classFilename);
        	if(file.exists())
        	{
        		// The shared record is read and updated under its lock, so creating and redefining
        		// a name's record happen one loader at a time.
        		synchronized(classCache)
        		{
        			ClassInfo ci = classCache.get(name);
        			if(ci == null)
        			{
        				ci = new ClassInfo(classFilename);
        				classCache.put(name, ci);
        			}
       				// The class is defined only when the file is newer than the recorded time;
       				// otherwise the Class defined earlier, possibly by another loader instance, is
       				// returned.
       				if(file.lastModified() > ci.lastModify)
        			{
        				long fLen = file.length();
        				byte raw[] = new byte[(int)fLen];
        				try (FileInputStream fis = new FileInputStream(file))
        				{
        					int rLen = fis.readNBytes(raw, 0, raw.length);
        					// A short read leaves the record untouched, so the previous Class is
        					// used, or the system loader when there is none.
        					if(rLen == fLen)
        					{
        						ci.clas = defineClass(name, raw, 0, raw.length);
        		        		ci.lastModify = file.lastModified();
        		        		log.debug("load class [",name,"] ok.");
        					}
        					fis.close();
        				}
        				catch(IOException e)
        				{
        					log.warn(e);
        				}
        			}
        			clas = ci.clas;
        		}
        		break;
        	}
		}
        
        // (2) 尝试系统类.
        if (clas == null) 
            clas = findSystemClass(name);

        // (3) 类不存在.
        if (clas == null)
			throw new ClassNotFoundException(name);
		
        if (resolve)
            resolveClass(clas);
        return clas;
    }
	
	private class ClassInfo
	{
		private final String file;
		/**
		 * Starts at 0 so that the first lookup of an existing file defines the class.
		 */
		private long lastModify = 0L;
		private Class clas = null;
		public ClassInfo(String f)
		{
			file = f;
		}
	}
}
