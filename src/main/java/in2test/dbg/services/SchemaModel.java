/*
 * Holds a TdSchema so that services can pass the schema as a single value.
 */
package in2test.dbg.services;

import giis.tdrules.openapi.model.TdSchema;

public class SchemaModel {

	private TdSchema model;

	public SchemaModel(TdSchema model) {
		this.model=model;
	}

	public TdSchema getModel() {
		return model;
	}


}
