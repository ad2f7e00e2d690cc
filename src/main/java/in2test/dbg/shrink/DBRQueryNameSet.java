package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;

import java.util.List;

public class DBRQueryNameSet {
	//The expression as defined
	public String definition;
	//The expression as used (e.g. in join conditions)
	public String use;
	//The alias to be used as the exported name
	public String export;
	
	//Boolean expressions are converted to 1/0 values when used as names
	public boolean isBoolean=false;
	/**
	 * All three names start as empty strings, not null.
	 */
	public DBRQueryNameSet()
	{
		set("", "", "");
	}
	public DBRQueryNameSet(String definition, String use, String export)
	{
		set(definition, use, export);
	}
	/**
	 * A boolean expression becomes a 1/0 value. For example, "a>b" gives "CASE WHEN a>b THEN 1
	 * ELSE 0 END".
	 */
	public String getDefinitionNameStr()
	{
		if (!isBoolean)
			return definition;
		else
			return "CASE WHEN " + definition + " THEN 1 ELSE 0 END";
	}
	public String getUseNameStr()
	{
		if (!isBoolean)
			return use;
		else
			return "CASE WHEN " + use + " THEN 1 ELSE 0 END";
	}
	/**
	 * A boolean key is exported as an hpar element containing the export name, an eq element and
	 * the text "1".
	 */
	public XNode getExportNameXml(XNode doc)
	{
		if (!isBoolean)
		{
			return doc.createText(export);
		}
		else
		{
			XNode ret = doc.createElement("hpar");
			ret.appendChild(doc.createText(export));
			
			ret.appendChild(doc.createElement("eq"));
			ret.appendChild(doc.createText("1"));
		
			return ret;
		}
	}
	
	public void set(String definition, String use, String export)
	{
		this.definition = definition;
		this.use = use;
		this.export = export;
	}
	public String toString()
	{
		return "def=" + definition + ", use=" + use + ", exp=" + export + (isBoolean ? " (boolean)" : "");
	}
	//Get the keys of other base key tables with the same name as the first
	//base key table that contains this key, matching by definition name
	public DBRQueryKeySet getOtherAliasedKeys(List<DBRQueryTable> candidateTables)
	{
		DBRQueryKeySet aliasedKeys = new DBRQueryKeySet();
		//Find the first table that contains this key
		int tablePosition=-1;
		for (int i = 0; i < candidateTables.size() && tablePosition<0; i++) {
			DBRQueryTable aTable = candidateTables.get(i);
			if (aTable.isBaseKeyTable()) {
				if (aTable.baseKeys.containsUseNamePosition(this)>=0) {
					if (tablePosition < 0) //First candidate
						tablePosition=i;
				}
			}
		}
		if (tablePosition<0) //No similar key
			return aliasedKeys;
		final DBRQueryTable candidateTable=candidateTables.get(tablePosition);
		
    	for (int i = 0; i < candidateTables.size(); i++) {
    		DBRQueryTable aTable = candidateTables.get(i);
    		if (aTable.isBaseKeyTable()) {
    			if (i != tablePosition) {
    				//Same table in another position
        			if (candidateTable.dbrTable.getName().equalsIgnoreCase(aTable.dbrTable.getName()))
        			{
    					int keyPosition=aTable.baseKeys.containsDefinitionNamePosition(this);
    					// Only the first key whose definition matches is taken from each table.
    					if (keyPosition>=0)
    						aliasedKeys.add(aTable.baseKeys.get(keyPosition)); //Only one of the keys
        			}
    			}
    		}
		}
		return aliasedKeys;
	}
}
