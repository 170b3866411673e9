package cn.renrotro.j2me.code;

import java.util.Hashtable;

// The records of the registrations, one per inspection type
public class Inspector {

	private static Hashtable inspectors = new Hashtable();
	private Record record = null;

	static Inspector get(String type) {
		if (!inspectors.containsKey(type)) inspectors.put(type, new Inspector());
		return (Inspector) inspectors.get(type);
	}

	void setRecord(Record record) {
		this.record = record;
	}
}
