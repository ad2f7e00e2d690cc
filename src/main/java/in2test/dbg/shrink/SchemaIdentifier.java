package in2test.dbg.shrink;

import giis.portable.util.JavaCs;
import giis.tdrules.store.ids.Quotation;
import giis.tdrules.store.ids.SimpleIdentifier;

/**
 * This class represents an optionally qualified schema identifier (Catalog + Schema)
 * 
 * Quoted values (which may contain . and ") can be used;
 * comparison of identifiers is case-insensitive.
 */
public class SchemaIdentifier extends SimpleIdentifier {

    private String cat="";
    private String sch="";
    private boolean processQuotes=true;

    public SchemaIdentifier(String catalog,String schema) {
        fill(catalog,schema);
    }

    /**
     * Splits the dotted name at a dot outside quotes into catalog and schema parts; quoted parts
     * may themselves contain dots.
     */
    public SchemaIdentifier(String database) {
    	String comp[]=Quotation.splitQuotedRight(database,'"','"','.',2);
    	fill(comp[0],comp[1]);
    }
    
    /**
     * A null component stays as the empty string, which toString and similarComponents treat as
     * absent; other values are trimmed.
     */
    private void fill(String catalog,String schema) {
        if (catalog!=null) this.cat=catalog.trim();
        if (schema!=null) this.sch=schema.trim();
    }

    public String getSch() {
    	return sch;
    }
    
    public String getCat() {
    	return cat;
    }

    /**
     * Setters store the value as given, with none of the trimming or null handling done by fill.
     */
    public void setSch(String schName) {
    	sch=schName;
    }

    public void setCat(String catName) {
    	cat=catName;
    }

    @Override
    public String toString() {
        // An empty catalog prints no dot, so only the schema appears.
        String name=cat.equals("")?"":processIdentifier(cat,processQuotes)+".";
        name+=processIdentifier(sch,processQuotes);
        return name;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections calling equals(Object) do not
     * use this comparison. Null throws instead of returning false.
     */
    public boolean equals(SchemaIdentifier other) {
    	if(other==null) throw new RuntimeException("SchemaIdentifier.equal: Identifier to compare can't be null");
    	return JavaCs.equalsIgnoreCase(cat,other.cat) && JavaCs.equalsIgnoreCase(sch,other.sch);
    }
    
    /**
     * Used when we are not sure that this identifier has both options: catalog and schema
     */
    public boolean similarComponents(SchemaIdentifier other) {
    	// True when each component is empty in both or set in both; the values themselves are not
    	// compared. E.g. (c,s) against (,s) gives false.
    	return (!"".equals(cat) || "".equals(other.cat)) && ("".equals(cat) || !"".equals(other.cat))
    		&& (!"".equals(sch) || "".equals(other.sch)) && ("".equals(sch) || !"".equals(other.sch));
    }
    
    
}
