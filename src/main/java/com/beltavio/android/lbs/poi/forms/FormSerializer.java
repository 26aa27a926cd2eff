/*
 * Shared Simple XML Persister and static helpers that load a Form from a file or stream and save
 * one to a file. The persister combines LoggingStrategy, which strips class attributes on write,
 * with TransformMatcher for value types and a fixed UTF-8 XML header. Each helper catches
 * failures, prints the stack trace and returns null instead of throwing.
 */
package com.beltavio.android.lbs.poi.forms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;

public class FormSerializer {
	public final static Format xmlHeader = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");
    public final static Matcher transformMatcher = new TransformMatcher();
    public final static Persister serializer = new Persister(
    		new AnnotationStrategy(new LoggingStrategy()), 
            transformMatcher, xmlHeader);

    public static Form readForm(File file) {
    	Form f = null;
        try {
			f = readForm(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	return f;
    }
    
    public static Form readForm(InputStream xmlStream) {
        Form f = null;
        try {
        	// The true flag is strict mode, so XML that does not fit the mapped classes fails the
        	// read and yields null.
        	f = serializer.read(Form.class, xmlStream, true);
        } 
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return f;
    }
    
	public static File writeForm(Form f, File target) {
        try {
	    	// Any existing file is deleted and missing parent directories are created before the
	    	// persister writes a fresh file.
	    	if (target.exists()) {
	    		target.delete();
	    	}
	    	File dir = target.getParentFile();
	    	if (!dir.exists())
	    		dir.mkdirs();
	        target.createNewFile();
        	serializer.write(f, target);
        }
        catch (Exception e) {
        	e.printStackTrace();
        	target = null;
        }
        return target;
	}

}
