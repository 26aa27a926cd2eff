/*
 * Visitor for the serializer strategy that leaves reading as it is and, on every write, removes
 * the "class" attribute, so output XML carries no Java type names.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

class ClassAttributeVisitor implements Visitor {
	  @Override
	  public void read(Type type, NodeMap<InputNode> node) {
	  }

	  @Override
	  public void write(Type type, NodeMap<OutputNode> node) {
		  //remove the java class attribute
		  node.getNode().getAttributes().remove("class");
	  }
	}
