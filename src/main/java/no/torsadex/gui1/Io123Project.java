/*
 * Plain project record whose text form is "name (id)".
 */
package no.torsadex.gui1;

public class Io123Project {
	String name;
	String key;
	String path;
	String id;
	String url;
	@Override
	public String toString() {
		return name +" ("+id+")";
	}

}
