// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject, written for this project.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	/**
	 * ksoap2's own addProperty(name, value) also records the value's class as the type; this stub
	 * keeps only the name and value.
	 */
	public SoapObject addProperty(String name, Object value) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName(name);
		propertyInfo.setValue(value);
		return addProperty(propertyInfo);
	}

	public List<PropertyInfo> getProperties() {
		return properties;
	}
}
