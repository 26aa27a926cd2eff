/*
 * Visitor strategy that runs ClassAttributeVisitor on each node. On read, it logs a debug message
 * whenever Simple reports an element as empty. Writing passes straight to the parent strategy.
 */
package com.beltavio.android.lbs.poi.forms;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.strategy.CycleException;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.strategy.VisitorStrategy;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

//Strategy that logs empty elements while parsing
class LoggingStrategy extends VisitorStrategy {
	  /**
	   * The visitor is handed to VisitorStrategy, which wraps the library's default tree strategy
	   * for type resolution.
	   */
	  public LoggingStrategy() {
	    super(new ClassAttributeVisitor());
	  }

	  @Override
	  public Value read(Type type, NodeMap<InputNode> node, Map map) 
			  throws Exception {

	    // The parent read runs first, so type lookup works as usual. The emptiness check
	    // afterwards only logs and never changes the returned value.
	    Value v = super.read(type, node, map);
	    
	    InputNode n = node.getNode();
	    if (n.isEmpty()) {
	    	 Log.d("XMLParser", "null value element " + n.getName());
	    }

	    return v;    
	  }

	  @Override
	  public boolean write(Type type, Object value, NodeMap<OutputNode> node, Map map) 
			  throws Exception {
	    return super.write(type, value, node, map);
	  }
	}
