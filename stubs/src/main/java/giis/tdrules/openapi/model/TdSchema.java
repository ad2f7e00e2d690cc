// Small stand-in replacement of an outside library, written from the callers.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Detached model of the tables that a query uses
 */
public class TdSchema {
	private List<TdEntity> entities = new ArrayList<>();

	public List<TdEntity> getEntities() {
		return entities;
	}
	/**
	 * The entity named as in sql (short or qualified name, quotes and case ignored), null if none
	 */
	public TdEntity find(String name) {
		String[] parts = name.replace("\"", "").split("\\.");
		String shortName = parts[parts.length - 1];
		for (TdEntity entity : entities)
			if (name.replace("\"", "").equalsIgnoreCase(entity.getQualifiedName())
					|| shortName.equalsIgnoreCase(entity.getName()))
				return entity;
		return null;
	}
}
