package in2test.dbg.shrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;
import giis.tdrules.store.stypes.StoreType;

import in2test.sql.query.SQLConditionExt;
import in2test.sql.query.SQLQueryFactory;
import in2test.sql.query.SQLQueryTransformations;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.StrCI;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends DBRQueryMap to contain the information of a query that 
 * contains subqueries or nesting.
 * 
 * <p>All subqueries are in the from clause, with the structure:
 * <pre>{@code
 *   FROM T1 LEFT JOIN (SELECT G1 AS QKAS0, F3,
 *        A1(F6...), COUNT(*),
 *        A2 AS QKGA1, A3 AS QKGA2, *T7 AS QKAS2
 * 	      FROM T7 
 * 		  WHERE F8 = 7 
 * 		  GROUP BY G1  ) QKSUB ON F1=QKAS0 AND (F4=F3) AND (F9 OR (F3>=QKGA1 AND F3<=QKGA2)) 
 * }</pre>
 * <p>Subquery tables are appended in the order of the subqueries, but they are separated by fields. 
 * Each time the map is referenced by a new subquery, the F3 field and subquery table are added. 
 * In addition to adding the SQ table, the QKSUB symetric table is added to the FROM clause with 
 * the IN subqueries and its key placed in the SELECT clause as QKSUBQRY and can be queried for subquery changes.
 * <p>
 * For more details see the general notes of the mapping classes in {@link DBRQueryMap}.
 */
public class DBRQueryMapSubq extends DBRQueryMap {
    /** Subquery maps */
    public List<SubqueryInMap> subqueryMaps = new ArrayList<SubqueryInMap>();

    /**
     * Get subquery maps
     */
    @Override
    public List<SubqueryInMap> getSubqueryMaps() {
        // Returns the live list, so changes made by callers affect this map.
        return subqueryMaps;
    }

    /**
     * Creates a mapping for a query with subqueries (no GROUP BY in main query)
     *
     * @param oFields select fields
     * @param baseQuery original query
     * @param bKeys base keys in from clause of the original query
     */
    public DBRQueryMapSubq(DBRQueryKeySet oFields, Query baseQuery, DBRQueryKeySet bKeys, DBRHavingExpression having, DBRQueryKeySet hFields, DBRQueryKeySet hOther) {
        // Without a GROUP BY, the group query is null and the group keys are empty.
        super(null, new DBRQueryKeySet(), oFields, baseQuery, bKeys, having, hFields, hOther);
        if (LOG) {
            Log.write("DBRQueryMapSubq.new");
        }
    }

    /**
     * Creates a mapping for query with subqueries and grouping by the specified keys.
     * 
     * @param groupSql GROUP BY query
     * @param gKeys group keys in main query
     * @param oFields select fields
     * @param baseQuery original query including aggregates transformations if applicable
     * @param bKeys base keys in from clause of the original query
     * @param having RHS of having expression, transformed from subqueries
     * @param hFields fields used in the having expression
     * @param hOther other field used in having clause, not for aggregates
     */
    public DBRQueryMapSubq(Query groupSql, DBRQueryKeySet gKeys, DBRQueryKeySet oFields, Query baseQuery, DBRQueryKeySet bKeys, DBRHavingExpression having, DBRQueryKeySet hFields, DBRQueryKeySet hOther) {
        super(groupSql, gKeys, oFields, baseQuery, bKeys, having, hFields, hOther);
        if (LOG) {
            Log.write("DBRQueryMapSubq.new");
        }
    }

    /**
     * Map for a subquery in the from clause
     *
     * <p>If the subquery is negated in parent query, then the bkeys are set to "NULL", 
     * since all values for this base tables are now valid in the new NOT EXISTS query.
     */
    public class SubqueryInMap {
        /** Query for subquery map */
        public DBRQuery dbrQuery;
        /** subquery alias */
        public String subqAlias;
        /** Group keys (--used in group theorem) */
        public DBRQueryKeySet gKeys = new DBRQueryKeySet();
        /** Base keys used in subquery (--for group theorem these are equals to the subquery set)*/
        public DBRQueryKeySet bKeys = new DBRQueryKeySet();
        /**Other fields in subquery */
        public DBRQueryKeySet oFields = new DBRQueryKeySet();
        /** Columns correlated with outer query */
        public XNodeList correlationColumns = new XNodeList();
        /** Subquery type (in, scalar, exists)--renaming to store original type */
        public Keyword sType;
        /** Indicates if this subquery is negated in query (negation of in or exists) */
        public boolean sNegated = false;
        /** Column node of the ON condition from the bottom query */
        public XNode bColumn = null;
        /** Column of the ON condition from the bottom query */
        public XNode bOperator = null;
        /** Column of the ON condition from the subquery */
        public XNode sColumn = null;
        /** Expression from the ON condition from top query */
        public XNode sExpression = null;
        /** Subquery original column */
        public XNode sSubquery = null;
        /** Bottom query and subqe correlated where condition*/
        public XNode bWhere = null;
        /**
         * Extra columns selected by the row-limited subquery. getSubqOnExpression rewrites their
         * use names to their export names.
         */
        public DBRQueryKeySet bWhereFields = new DBRQueryKeySet();
        
        /** If true scalar subquery is transformed in JOIN expression */
        public boolean optimizedScalarSubquery = false;
        /** Optimize subquery including pkKeys in the group by */
        public boolean optimizeModeSubq = false;
        /** Optimize subquery with rank function */
        public boolean optimizeModeRank = false;
        
        /**
         * Creates a subquery map using an existing map
         * @param dbrQuery Query for subquery map
         * @param gKeys group keys for subquery 
         * @param bKeys base keys
         * @param oFields fields in select clause
         * @param useExportedKeys true if used this bKeys and oFields export aliases instead 
         * of original names,in this case this is from the NECESITY CONDITION reduction
         * @param subqAlias Subquery alias
         */
        public SubqueryInMap(DBRQuery dbrQuery, DBRQueryKeySet gKeys, DBRQueryKeySet bKeys, DBRQueryKeySet oFields, boolean useExportedKeys, String subqAlias) {
            this.dbrQuery = dbrQuery;
            this.subqAlias = subqAlias;
            this.gKeys = gKeys;

            this.bKeys = bKeys;
            this.oFields = oFields;

            correlationColumns = new XNodeList();
            Query query = this.dbrQuery.getQuery();
            sSubquery = query.getRoot();
            sType = Keyword.key(sSubquery);

            // A type that passes the IN check but is not the plain "in" keyword gets a ne operator
            // instead of eq.
            if (sType.is(Keyword.KW_IN)) {
                if (sType.is("in")) {
                    bOperator = sSubquery.createElement("eq");
                } else {
                    bOperator = sSubquery.createElement("ne");
                }
                // The left operand of IN is the sibling just before the subquery node.
                bColumn = sSubquery.previousSibling();
                // The next sibling of bColumn is the subquery node itself, so for IN subqueries
                // sExpression equals sSubquery. getSubqOnExpression relies on this to use the
                // correlated column directly.
                sExpression = bColumn.nextSibling();
                sColumn = getInternalCorrelatedTerm(query);
            } else if (sType.is(Keyword.KW_SCALAR_SUBQUERY)) {
                // For scalar subqueries, the comparison operator's left sibling is the outer
                // column and its right sibling is the expression that contains the subquery.
                bOperator=query.getSubqueryLeftPredicate();
                bColumn = bOperator.previousSibling();
                sExpression = bOperator.nextSibling();
                sColumn = getInternalCorrelatedTerm(query);
            } else if (sType.is(Keyword.KW_EXISTS)) {
                // EXISTS has no outer operand, so the ON condition is built from the subquery's
                // WHERE instead.
                bOperator = null;
                sExpression = null;
                bColumn = null;
                sColumn = getInternalCorrelatedTerm(query);
            } else {
                // FUTURE implementar otros tipos de subconsultas
                throw new In2testException("DBRQueryMapSubq.SubqueryInMap.new", "Invalid subquery: " + query.getRoot().outerXml());
            }
            
            // A subquery is negated if its own type is notin or notexists, or if its immediate
            // parent query is. Only one level of parent is checked.
            if (sType.is("notin") || sType.is("notexists")) {
                sNegated = true;
            } else if (dbrQuery.getParentDBRQuery() != null) {
                Query pQuery = dbrQuery.getParentDBRQuery().getQuery();
                Keyword pType = Keyword.key(pQuery.getRoot());
                if (pType.is("notin") || pType.is("notexists")) {
                    sNegated = true;
                }
            }

            // Options old limit subquery rows
            if (DBRParameters.OLD_LIMIT_SUBQUERY_ROWS > 0) {
               // The exists subquery can be limited by addinge rownum or a TOP select modifier.
               // => But not use this for NOT EXISTS to avoid the issue with no errors in empty tables.
               // FUTURE this optimization can be done for scalar subqueries...
               
               // Si intento limitar una subquery corrrelacionada, los rowid estan mal hechos. 
               // Habria que limitarlos tambien en grupos de correlacion
               if (!sNegated && sType.is(Keyword.KW_EXISTS) && this.dbrQuery.getQueryMap()==null) {
                  // FUTURE Si es scalar subquery en ambiente correlacionado se puede mejorar el JOIN ON 
                  // metiendo simplemente una referencia a dicha subquery.
                  
                  StoreType currentDBMS = this.dbrQuery.getDB().getSchemaReader().getDbmsType();
                  // Each DBMS may supply a row-limit condition, a select clause, both, or neither
                  // (an empty string).
                  String maxRowCondition = currentDBMS.getMaxRowCondition(DBRParameters.OLD_LIMIT_SUBQUERY_ROWS);
                  String maxRowSelect = currentDBMS.getMaxRowSelectClause(DBRParameters.OLD_LIMIT_SUBQUERY_ROWS);
                  
                  // An optimization mode is only set when the DBMS supplies at least one row-limit
                  // form; otherwise both flags stay false.
                  if (
                        !maxRowCondition.equals("")
                        || !maxRowSelect.equals(""))
                  {
                     // Rank and subquery modes exclude each other; LIMIT_SUBQUERY_ROWS_BY_RANK
                     // picks which one.
                     if (DBRParameters.LIMIT_SUBQUERY_ROWS_BY_RANK) {
                        optimizeModeRank = true;
                     } else {
                        optimizeModeSubq = true;
                     }
                  }
               }
               if (DBRParameters.PRINT_OPTIMIZATION_INFO) {
                  System.out.println("  LIMIT_SUBQUERY_ROWS=" + DBRParameters.OLD_LIMIT_SUBQUERY_ROWS + 
                     (optimizeModeSubq ? " OPTIMIZE by Subq" : (optimizeModeRank ? " OPTIMIZE by Rank" : " no optimize"))
                     + ". Subquery " + sType.getName().toUpperCase() 
                     + (sType.is(Keyword.KW_SCALAR_SUBQUERY) ? " scalar subquery, to be optimized in the group" : "")
                     + (this.dbrQuery.getQueryMap() != null ? " with groups" : "") 
                     + (sNegated ? " (negated)" : ""));
               }               
            }

            
            // Optimizacion LIMIT por subquery
            if (optimizeModeSubq) {
                // The clone is taken before the use names on the passed-in key set are switched to
                // export names, and the map then holds the clone. The limited derived table built
                // by getOptimizedSubqBaseExpression selects these keys as "use AS export".
                DBRQueryKeySet newBKeys = bKeys.clone("");
                for (int i = 0; i < bKeys.size(); i++) {
                    bKeys.get(i).use = bKeys.get(i).export;
                }
                this.bKeys = newBKeys;
            }
            
            // Optimizacion LIMIT por subquery y por group
            if (optimizeModeSubq || optimizeModeRank) {
                // Having-table keys get the same treatment, and their clones become extra columns
                // (bWhereFields) of the limited subquery.
                if (this.dbrQuery.otherHavingTable!=null) {
                    DBRQueryKeySet hKeys = this.dbrQuery.otherHavingTable.baseKeys;
                    DBRQueryKeySet newHKeys = hKeys.clone("");
                    for (int i = 0; i < hKeys.size(); i++) {
                        hKeys.get(i).use = hKeys.get(i).export;
                    }
                    bWhereFields.add(newHKeys);
                }
            }
            
            // In a negated subquery, every key and field of the subquery is emitted as the literal
            // NULL. getSubqueriesSql and SubqueryWhere also skip negated maps, so no join or
            // condition is produced for them.
            if (sNegated) {
                for (int i = 0; i < this.bKeys.size(); i++) {
                    this.bKeys.get(i).use = "NULL";
                }
                // gKeys may be null here because addSubQuery accepts a null groupKeys.
                if (this.gKeys != null) {
                    for (int i = 0; i < this.gKeys.size(); i++) {
                        this.gKeys.get(i).use = "NULL";
                    }
                }
                // TODO agregados no deberian ir null?
                // hFields, hOther
                if (this.dbrQuery.hasQueryMap()) {
                    DBRQueryKeySet hf = this.dbrQuery.getQueryMap().hFields;
                    if (hf!=null) {
                        for (int i = 0; i < hf.size(); i++) {
                            hf.get(i).use = "NULL";
                        }
                    }
                    DBRQueryKeySet ho = this.dbrQuery.getQueryMap().hOther;
                    if (ho!=null) {
                        for (int i = 0; i < ho.size(); i++) {
                            ho.get(i).use = "NULL";
                        }
                    }
                }
                // The having-table base keys are nulled after the optimization step above has
                // already cloned them into bWhereFields.
                if (this.dbrQuery.otherHavingTable!=null) {
                    for (int i = 0; i < this.dbrQuery.otherHavingTable.baseKeys.size(); i++) {
                        this.dbrQuery.otherHavingTable.baseKeys.get(i).use = "NULL";
                    }
                }
                if (this.dbrQuery.otherFields!=null) {
                    for (int i = 0; i < this.dbrQuery.otherFields.size(); i++) {
                        this.dbrQuery.otherFields.get(i).use = "NULL";
                    }
                }
                
            }

            
            // Fragmento de corrrelacion para optimizar subquery. 
            XNode xWhere = this.dbrQuery.getQuery().getWhere();

            // bWhere is the subquery's own WHERE node in both branches. When group-row limiting is
            // on, correlationColumns is filled as well.
            if (DBRParameters.OLD_LIMIT_GROUP_ROWS <= 0) {
                bWhere = xWhere;
            } else if (DBRParameters.OLD_LIMIT_GROUP_ROWS > 0) {
                bWhere = xWhere;
                // Agregando correlationColumns para limitar en subqueries por grupos
                // se agregan condiciones correlacionadas no resueltas en el from
                // carga todos los fields usados en el where

                if (bColumn != null) {
                    // A bare column is taken as is; for a composite left operand, every column
                    // inside it is taken.
                    if (bColumn.isText()) {
                        correlationColumns.add(bColumn);
                    } else {
                        // es complex node, se obtienen los field en el lado izquierdo de la condicion IN/=
                        XNodeList bFields = query.getClauseColumns(bColumn);
                        for (int i = 0; i < bFields.size(); i++) {
                            correlationColumns.add(bFields.get(i));
                        }
                    }
                }
                if (bWhere != null) {
                    XNodeList xFields = query.getClauseColumns(bWhere);
                    List tablesInScope = this.dbrQuery.getQuery().getTableReferencesByTableName(true);
                    // TODO que tambien exluya campos de subqueries
                    for (int i = 0; i < xFields.size(); i++) {
                        String oldColumn = xFields.get(i).value();
                        boolean inScope = false;
                        for (int j = 0; j < tablesInScope.size(); j++) {
                            // A column is in scope only if its text starts, case-insensitively,
                            // with "table." for one of the subquery's own table references. With
                            // tables [B], the column B.S is in scope and A.S is not. An
                            // unqualified column never matches, so it is always treated as
                            // correlated.
                            if (StrCI.indexOf(oldColumn, ((String) tablesInScope.get(j)) + ".") == 0) {
                                inScope = true;
                            }
                        }
                        if (!inScope) {
                            // Columna fuera del scoope correlacinado
                            correlationColumns.add(xFields.get(i));
                        }
                    }
                }
            } else if (optimizeModeSubq) {
                // Optimizar where para pasar todo el where al correlationFields
                XNodeList xFields = new XNodeList();
                if (xWhere == null) {
                    bWhere = null;
                } else {
                    bWhere = xWhere.cloneNode();
                    xFields = query.getClauseColumns(bWhere);
                }
                if (sColumn != null) {
                    xFields.add(query.getClauseColumns(sColumn.cloneNode()));
                }
     
                List tablesInScope = this.dbrQuery.getQuery().getTableReferencesByTableName(true);
                for (int i = 0; i < xFields.size(); i++) {
                    String oldColumn = xFields.get(i).value();
                    String newColumn = this.subqAlias + "_WC_" + i;
                    boolean inScope = false;
                    for (int j = 0; j < tablesInScope.size(); j++) {
                        if (StrCI.indexOf(oldColumn, ((String) tablesInScope.get(j)) + ".") == 0) {
                            inScope = true;
                        }
                    }
                    if (inScope) {
                        // Columna dentro del scoope correlacionado
                        DBRQueryNameSet nameSet = new DBRQueryNameSet(oldColumn, oldColumn, newColumn );// TODO verificar oldColumn repetido...
                        bWhereFields.add(nameSet);
                        xFields.get(i).setInnerText(newColumn);
                    }
                }
            }
            
        }

        /**
         * Check if the Having expression should be correlated with the external query
         * <p>This is used for correlated subqueries in the having clause, in order to re-evaluate the aggregate
         * the value of the grouping property could be modified due to a conditioned column in the subquery
         * the group is re-evaluated and the group property deleted,
         * the Having condition is changed, and the group may be positive, then the registry must be re-inserted
         * <p>The condition should have a clause identifying the external query:
         * <pre>{@code 
         *  SELECT R.A FROM BASE R 
         *      GROUP BY A
         *      HAVING EXISTS (select F.G FROM FORE F WHERE F.H=(SELECT MAX(B.C) FROM BASE B WHERE B.A=R.A))
         * }</pre>
         * @return true is the subquery should be correlated with the base query
         */
        public boolean isHavingCorrelated() {
            // EXISTS subqueries have no bColumn, so they are never having-correlated.
            if (bColumn==null) {
                return false;
            }
            // Finds the top-level clause that contains the outer operand; the result is true only
            // when that clause is HAVING.
            XNode parentClause = XUtil.getFirstParent(bColumn.firstChild(), bColumn, Keyword.KW_TOPLEVEL);
            if (parentClause==null) {
                return false;
            }
            if (Keyword.key(parentClause).is("having")) {
                return true;
            }
            return false;
        }
        
        /**
         * Check if subquery is in the having expression to use center marker for placing the subquery in the where clause
         * <p>The condition should have a clause identifying the external query:
         * <pre>{@code 
         *  SELECT R.A FROM BASE R 
         *      GROUP BY A
         *      HAVING EXISTS ({SUBQUERY})
         * }</pre>
         * @return true is the subquery is in the having clause
         */
        public boolean isInHaving() {
            // Only a subquery node placed directly under HAVING counts; one nested deeper inside a
            // HAVING expression does not.
            XNode parent = dbrQuery.getQuery().getRoot().parent();
            if (Keyword.key(parent).is("having")) {
                return true;
            }
            return false;
        }
        
        
        /**
         * In correlated subqueries get the correlation term from group nesting subquery
         * <p>If the external query is a group with aggregate expressions the subquery has aggregate nestings 
         * that point to group correlations, say:
         * <pre>{@code 
         *  SELECT * FROM SFILE A 
         *    GROUP BY A.S
         *    HAVING A.QIN IN 
         *       (SELECT B.QIN FROM SFILE B WHERE A.S = B.S AND B.Q = MAX(A.Q))
         * }</pre>
         * The group '{@code B.Q = MAX(A.Q)}' is rewritten in the form with JA nesting, say:
         * <pre>{@code 
         *  SELECT Q1.QIN FROM 
         *          (SELECT B.S,B.Q,B.QIN FROM SFILE B) Q1, 
         *          (SELECT S,max(Q) QGA1 FROM SFILE GROUP BY S) QGA2
         *          WHERE Q1.S = QGA2.S AND Q1.Q = QGA2.QGA1
         * }</pre>
         * @param query query object
         * @return the expression corresponding to the correlated term
         */
        private XNode getInternalCorrelatedTerm(Query query) {
            // Without JA nesting, the correlated term is the first select item of the subquery.
            // With it, the term is the aggregate field of the rewritten query.
            if (!dbrQuery.isJANesting) {
                return query.getSelect().firstChild();
            }
            return SQLQueryTransformations.getJANestingAggregateField(query);
        }
                
        /**
         * If it is a necessary condition, the JOIN can be optimized with INNER JOIN
         *
         * @return true if the subquery should be optimized by the necessity condition
         */
        public boolean isNecessaryCondition() {
            return dbrQuery.isNecessaryCondition; // TODO Extraer en sqlMap?
        }

        /**
         * Get MAP of subqueries
         * <p>this subquery map may have subqueries nested in WHERE clause
         * @return subqueries
         */
        public List<SubqueryInMap> getSubqueryMaps() {
            // Returns a new empty list when there is no nested map, so callers can iterate without
            // a null check. Adding to that list changes nothing.
            if (dbrQuery.getQueryMap() != null) {
                return dbrQuery.getQueryMap().getSubqueryMaps();
            }
            return new ArrayList<SubqueryInMap>();
        }

        /**
         * In non-correlated scalar subquery optimization, get the JOIN expression
         * <p>For non-correlated scalar subqueries the optimization of replacing it with JOIN can be applied.
         *
         * <p>In the pattern (A):
         * <pre>{@code 
         *    SELECT F1,F2,F3 FROM TT1 T WHERE F1 = ( SELECT MAX(F1) FROM TT2 WHERE F2=T.F2 )
         *    and  F3=[1,2]
         * }</pre>
         * <p>The SQL optimization with join is as follows:
         * <pre>{@code 
         *    INNER JOIN
         *     (
         *        SELECT F2, (SELECT MAX(F1) FROM TT2 WHERE F2=T.F2) QKAS0
         *         FROM TT2
         *     ) T0S0
         *     ON QKAS0 = T0S0.QKAS0 AND
         *      ( T.F1 = MAX(QKAS0) )
         *     AND  F3=[1,2]
         * }</pre>
         *
         * @return join expression for the non-correlated scalar subquery
         */
        public String getOptimizedScalarSubqExpressions() {
            if (DBRQuery.LOG_OPT) {
               System.out.println("DBRQueryMapSubq.getOptimizedScalarSubqExpressions");
            }
            // The ON expression always follows the join and its base expression, with each on its
            // own line.
            String sql = "\n " + getJoinType() + " " + getOptimizedScalarSubqBaseExpression();
            // Transform ON clause
            sql += "\n ON " + getOptimizedScalarSubqOnExpression();

            return sql;
        }

        /**
         * Get the sql mapping for the scalar subquery, the subquery from expression
         * @return sql mapping for the scalar subquery expression
         */
        public String getOptimizedScalarSubqBaseExpression() {
            // The from clause of the original subquery (not the transformed one) becomes the
            // joined table.
            Query subq = dbrQuery.getQueryOriginal();
            return new QueryWriter().getInnerSql(subq.getFrom());
        }
        

        /**
         * Get the sql for the On expression for scalar subquery optimization
         * <p>Basically, the subquery is reinserted in the ON clause, as the three parts:
         * <pre>{@code
         *   bColumn sOperator sSubquery
         * }</pre>
         * <p>
         * In case of aggregates, say 
         * <pre>{@code
         *   bColumn = MAX(sSubquery)
         * }</pre>
         * the replaced by the individual comparison:
         * <pre>{@code
         *   bColumn = (select MAX(sSubquery) from BASE)...
         * }</pre>
         * @return ON expression of inner join
         */
        public String getOptimizedScalarSubqOnExpression() {
            String clauseOnAdditional = "";
            Query subq = dbrQuery.getQueryOriginal();
            String bColumn = new QueryWriter().getSql(this.bColumn);
            String sSubq = new QueryWriter().getSql(subq.getRoot());
            String sOperator = new QueryWriter().getSql(this.bOperator);
             // If subquery is an IN expression, add parentheses.
            if (Keyword.key(subq.getRoot()).is("in")) {
                // An IN root is written as its inner SQL in parentheses so that it reads as a
                // value list after the operator.
                sSubq = "(" + new QueryWriter().getInnerSql(subq.getRoot()) + ")";
            }
            
            Query query = dbrQuery.getQuery();
            
            String clauseOn = bColumn + sOperator + sSubq;
            // The first select item with its aggregates replaced by their arguments, e.g. MAX(F1)
            // becomes F1.
            XNode aggrExp = SQLConditionExt.cond(subq.getSelect().firstChild()).getAggregatesReplacedByArguments();

            // Optimizacion para aplicar subselect en los aggregates
            // FUTURE: las agregadas en el select se pueden optimizar en la misma regla
            // FUTURE: tambien se puede optimizar la inner join si es posible
            //         usar un from alternativo.
            String optScalar= DBRQuery.getScalarSubqOptimizationAttribute(query);
            // For min and max, each joined row must also compare to the outer column by its own
            // argument value, e.g. T.F1 = F1 alongside T.F1 = (SELECT MAX(F1) ...).
            if (Str.isIn(optScalar,new String[]{"min","max"})) {
                clauseOnAdditional = bColumn + sOperator + new QueryWriter().getInnerSql(aggrExp);
            
            }
            // For avgmin and avgmax, a cloned subquery has its aggregate renamed to min or max.
            // The argument must then equal that subquery's result, e.g. avgmax gives F1 = (SELECT
            // max(F1) ...).
            if (Str.isIn(optScalar,new String[]{"avgmin","avgmax"})) {
                if (DBRQuery.LOG_OPT) {
                   System.out.println("DBRQueryMapSubq Optimieze min/max/avg subquery");
                }
                String newAggr;
                if (optScalar.equals("avgmax")) {
                    newAggr = "max";
                } else {
                    newAggr = "min";
                }
                // The subquery is cloned so that renaming the aggregate does not change the
                // original subquery used above in clauseOn.
                Query maxMinSubq = new SQLQueryFactory().getNew(
                                        subq.getRoot().cloneNode());
                XNode maxMinAggr = SQLConditionExt.cond(maxMinSubq.getSelect().firstChild()).getAggregateInExpression();
                XUtil.renameNode(maxMinAggr,newAggr);
                clauseOnAdditional = new QueryWriter().getInnerSql(aggrExp) + " = " + maxMinSubq.getSQL();
            }
            String sql = clauseOn;
            // The extra condition is ANDed only when one of the optimizations produced it.
            if (!clauseOnAdditional.equals("")) {
                sql += "\n AND " + clauseOnAdditional;
            }
            return sql;
        }


        /**
         * Get type of Join type for this subquery
         * @return INNER JOIN if subquery is necessary condition for generation, else the LEFT JOIN
         */
        public String getJoinType() {
            if (this.isNecessaryCondition()) {
                return "INNER JOIN";
            }
            return "LEFT JOIN";
        }

        /**
         * Get SQL mapping expression for the subquery from clause.
         *
         * <p>If optimization mode subquery is set, the rows of the subquery are limited
         * using the row limit condition or select clause of the DBMS.
         * <p>If optimize is set, the whole subquery is used as the from expression,
         * else the table replacement given by the optimizer or the from clause of the subquery.
         *
         * @param optimizer query optimizer
         * @param optimize true if the whole subquery is used
         * @return sql for the subquery from expression
         */
        public String getSubqBaseExpression(DBRQueryOptimizer optimizer, boolean optimize) {
            // The limited subquery mode takes precedence over the optimize flag and the
            // optimizer's replacement.
            if (optimizeModeSubq) {
               StoreType currentDBMS = this.dbrQuery.getDB().getSchemaReader().getDbmsType();
               String maxRowCondition = currentDBMS.getMaxRowCondition(DBRParameters.OLD_LIMIT_SUBQUERY_ROWS);
               String maxRowSelect = currentDBMS.getMaxRowSelectClause(DBRParameters.OLD_LIMIT_SUBQUERY_ROWS);
               // The DBMS row condition is preferred over the select clause; whichever form is
               // passed, the other is given as an empty string.
               if (!maxRowCondition.equals("")) {
                  return getOptimizedSubqBaseExpression(maxRowCondition,"",subqAlias);
               } else if (!maxRowSelect.equals("")) {
                  return getOptimizedSubqBaseExpression("",maxRowSelect,subqAlias);
               } else {
                   // FUTURE: possible optimization if the subquery is a scalar type optimizing the subquery with group
                  
                  return new QueryWriter().getInnerSql(dbrQuery.getQuery().getFrom());
               }
            } else if (optimize) {
                // The whole transformed subquery is used as a derived table; it has no alias here.
                return "(" + new QueryWriter().getInnerSql(dbrQuery.getQuery().getRoot()) + ")";
            } else {
                // An empty string from the optimizer means no replacement, and the subquery's own
                // FROM clause is used instead.
                String sql = optimizer.getSQLForTableReplacement(new SQLQueryFactory().getNew(sSubquery), true, DBRParameters.LIMIT_SUBQUERY_ROWS);
                if (!sql.equals("")) {
                    return sql;
                } else {
                    // FUTURE: possible optimization if the subquery is a scalar type optimizing the subquery with group

                    // La subquery en si misma
                    return new QueryWriter().getInnerSql(dbrQuery.getQuery().getFrom());
                }
            }
        }
        
        /**
         * Get subquery with optimized rows of subquery or rows in a group
         * @param maxRowCondition DBMS condition for limit rows (ROWNUM)
         * @param maxRowSelect DBMS select condition for limit rows (TOP)
         * @param alias Alias
         * @return subquery/group optimized
         */
        private String getOptimizedSubqBaseExpression(String maxRowCondition, String maxRowSelect, String alias) {
            // Shape: (SELECT [select limit] keys[, extra where fields] FROM subquery-from [WHERE
            // row condition]) alias. The only WHERE written is the row-limit condition.
            String sql = "(SELECT "+ (!maxRowSelect.equals("") ? maxRowSelect : "");
            // Keys are taken by use name with aliases, i.e. "use AS export", and without having
            // fields.
            List keysList=getBaseKeyNames(false,true,false);
            String[] keys=(String[]) keysList.toArray(new String[0]);
            sql+=" "+ Str.listToString(keys,", ");
            if (bWhereFields.size()>0) {
                sql+=", "+Str.listToString(getNamesByUseName("", bWhereFields,true),", ");
            }
            sql += " FROM " + new QueryWriter().getInnerSql(dbrQuery.getQuery().getFrom());
            sql += (!maxRowCondition.equals("") ? " WHERE " + maxRowCondition : "");
            sql+=") "+alias;
            return sql;
        }
        
        
        /**
         * Get names from subquery base keys
         * <p>The base keys of the subquery could be in a group or exported if its from clause is optimized
         * @param useExportNames true if use the export names
         * @param includeAlias true if include aliases
         * @param includeHaving true if include fields in here
         * @return base key names
         */
        public List getBaseKeyNames(boolean useExportNames, boolean includeAlias, boolean includeHaving) {
            List names = new ArrayList();
        
            DBRQueryMap map = dbrQuery.getQueryMap();
            if (map != null) {
                String[] fNames = dbrQuery.getQueryMap().getFieldNames(includeAlias, false, includeHaving);
                // With JA nesting, every entry has the form "expression AS alias". An entry whose
                // alias equals key i's definition name is realiased to key i's export name, e.g.
                // "max(Q) AS QGA1" becomes "max(Q) AS " + the export name.
                if (dbrQuery.isJANesting && includeAlias) {
                   for (int i = 0; i < bKeys.size();i++) {
                      for (int j = 0; j < fNames.length;j++) {
                         // This splits on the case-sensitive word AS; an entry without it has no
                         // alias.
                         String[] s = fNames[j].split(" AS ");
                         String jaAlias = s.length == 2 ? s[1].trim() : "";
                         String jaExp = s[0].trim();
                         if (jaAlias.equalsIgnoreCase(bKeys.getDefinitionName(i))) {
                            fNames[j] = jaExp+" AS "+bKeys.getExportName(i);
                         }
                      }
                   }
                }
                for (int i = 0; i < fNames.length; i++) {
                    names.add(fNames[i]);
                }
                // TODO bx,qgax,bwhere!?
            } else {
                // Without a nested map, names come from bKeys and useExportNames decides which
                // name is used. With a nested map, useExportNames is ignored.
                for (int i = 0; i < bKeys.size(); i++) {
                    if (!useExportNames) {
                        names.add(bKeys.getUseName(i) + (includeAlias ? " AS " + bKeys.getExportName(i) : ""));
                    } else {
                        names.add(bKeys.getExportName(i) + (includeAlias ? " AS " + bKeys.getExportName(i) : ""));
                    }
                }
            }

            return names;
        }

        /**
         * Get names from subquery base keys including aliases with its export names and these count as added column
         * @param includeAlias true if include aliased fields
         * @param includeHaving true if include fields in HAVING clause
         * @return base key names
         */
        public List getBaseKeyNamesByExport(boolean includeAlias, boolean includeHaving) {
            List names = new ArrayList();
        
            // Same as getBaseKeyNames, except that keys without a nested map are always written by
            // export name.
            if (dbrQuery.getQueryMap() != null) {
                String[] fNames = dbrQuery.getQueryMap().getFieldNames(includeAlias, false, includeHaving);
                for (int i = 0; i < fNames.length; i++) {
                    names.add(fNames[i]);
                }
                // TODO bx,qgax,bwhere!?
            } else {
                for (int i = 0; i < bKeys.size(); i++) {
                    names.add(bKeys.getExportName(i) + (includeAlias ? " AS " + bKeys.getExportName(i) : ""));
                }
            }

            return names;
        }
                
        /**
         * Get ON SQL expression for subquery correlated with the base query, without correlation fields
         * @return on correlated expression for any subquery mapping
         */
        public String getSubqOnExpression() {
           return getSubqOnExpression("",new DBRQueryKeySet(),"");
        }
        
        /** 
         * Get On subquery expression
         * @param bColumnTransformed if not empty, used as the external term of the ON condition
         * @param correlationFields fields to be replaced by the correlation alias
         * @param correlationAlias alias to which the correlation fields will point
         * @return on expression for correlating subquery with external query
         */
        public String getSubqOnExpression(
                String bColumnTransformed, 
                DBRQueryKeySet correlationFields, 
                String correlationAlias) 
        {
            String sql;
            String sKey;
            String bKey;
            String operator;
            String sCol;
            // Agrega internamente la condicion on especificadas en la subquery including correlation expressions
            if (bColumn != null) {
               operator = new QueryWriter().getSql(bOperator);
               XNode xsCol=sColumn.cloneNode();
               // The clone keeps sColumn unchanged while its columns are renamed. Any column
               // equal, case-insensitively, to a bWhereFields use name becomes that field's export
               // name.
               XNodeList xFields = DBRQueryMapSubq.this.baseQuery.getClauseColumns(xsCol);
               for(int i=0; i<bWhereFields.size(); i++) {
                   for(int j=0; j<xFields.size(); j++) {
                       String colName=xFields.get(j).value();
                       if(colName.equalsIgnoreCase(bWhereFields.get(i).use)) {
                          xFields.get(j).setValue(bWhereFields.get(i).export);
                       }
                   }
               }
               
               
               sCol = new QueryWriter().getSql(xsCol);
               // This is the IN case, where the expression is the subquery itself, so the
               // correlated column is the key.
               if (sExpression.equals(sSubquery)) {
                  sKey = sCol;
               } else {
                  sKey = new QueryWriter().getSql(sExpression);
                  String sSubq = new QueryWriter().getSql(sSubquery);
                  // The subquery's SQL text inside the expression is replaced by the correlated
                  // column. If the subquery text appears twice, both copies are replaced.
                  sKey = Str.replace(sKey, sSubq, sCol);
               }
               XNode transformedBColumn;
               // A non-empty bColumnTransformed is used verbatim and skips the correlation
               // rewriting; getSubqueriesSql passes the QKSHCF alias this way.
               if (!bColumnTransformed.equals("")) {
                   bKey = bColumnTransformed;
               } else {
                   transformedBColumn = getTransformedCorrelatedExpression(bColumn, correlationFields, correlationAlias);
                   bKey = new QueryWriter().getSql(transformedBColumn);
               }
               // The comparison is always parenthesised so that it can be ANDed with the JA
               // condition below.
               sql = "(" + bKey + " " + operator + " " + sKey + ")";
            } else {
               // Si la subquery es correlationada en algun modo  entonces no se incluye como condicion
               boolean includeWhere=false;
               // The subquery's WHERE is only used as the ON condition when the subquery is not
               // placed directly under HAVING and contains no nested subquery.
               if (bWhere!=null  && !isInHaving()) {
                  // TODO excluir del where interno lo que corresponde a la subquery interna. 
                  // problema, la subquery interna no es conocida en aqui
                  if (!DBRXUtil.containsElement(bWhere, Keyword.KW_SUBQUERY)) {
                     includeWhere=true;
                  }
               }
               if (includeWhere) {
                   XNode transformedWhere = getTransformedCorrelatedExpression(bWhere,correlationFields,correlationAlias);
                   sql = new QueryWriter().getInnerSql(transformedWhere);
               } else {
                  // This always-true placeholder keeps the ON clause non-empty when no condition
                  // applies.
                  sql = "(1=1)";
               }
            }
            // The JA correlation is written with the JATEMP placeholder, which is replaced by the
            // group alias of the JA map.
            if (dbrQuery.isJANesting) {
                // agrega la condicion sobre la query JA nesting con el JA temporal
                String jaCorrelationStr = new QueryWriter().getInnerSql(dbrQuery.jaCorrelation);
                String groupName = dbrQuery.jaQueryMap.getGroupAlias();
                jaCorrelationStr = jaCorrelationStr.replace("JATEMP", groupName);
                sql+= " AND "+jaCorrelationStr;
            }

            return sql;
        }
        
        
        /**
         * Get WHERE subquery SQL expression
         * <p>These clauses are included in nestings without groups in the parent query
         * <pre>{@code 
         *    SELECT R.A FROM BASE R 
         *       WHERE EXISTS (SELECT F.G FROM FORE F WHERE F.H=R.Z)
         * }</pre>
         * @return WHERE condicion dentro del query
         */
        public String getSubqWhereExpression() {
            XNode xWhere;
            // JA nesting uses the transformed query's WHERE; otherwise the original WHERE is used.
            if (dbrQuery.isJANesting) {
                xWhere = dbrQuery.getQuery().getWhere();        
            } else {
                xWhere = dbrQuery.getQueryOriginal().getWhere();
            }
            // A group map that optimizes aggregates in the select replaces the WHERE with its
            // group ON expression.
            if (dbrQuery.getQueryMap() instanceof DBRQueryMapGroup) {
                if(((DBRQueryMapGroup) dbrQuery.getQueryMap()).optimizeAggregatesInSelect) {
                    xWhere = ((DBRQueryMapGroup) dbrQuery.getQueryMap()).getGroupOnExpressionForAggregatesInSelect();
                }
            }
    
            // Converting any subquery on the subquery
            DBRQueryMap sMap=dbrQuery.getQueryMap();
            // Nested subquery conditions in this WHERE are rewritten into their ON and WHERE
            // forms.
            if (sMap!=null) {
               List<SubqueryInMap> sMaps = sMap.getSubqueryMaps();
               if (!sMaps.isEmpty()) {
                   SubqueryWhere sWhere = new SubqueryWhere(xWhere, sMaps);
                   xWhere = sWhere.getWhere();
               }
            }
            // TODO verificar que dichas subqueries no esten marcadas como negadas en la query principal
            if (xWhere != null) {
                return new QueryWriter().getInnerSql(xWhere);
            }
            // An empty string means there is no WHERE; SubqueryWhere then drops the WHERE part.
            return "";
        }


        /**
         * Get transformed node obtained from correlated expression
         * <p>Each column of a clone of the expression that matches the use name of a field
         * is replaced by the alias and the export name of that field.
         * @param expression correlated expression
         * @param fields correlation fields
         * @param alias correlation alias
         * @return transformed correlation expression
         */
        private XNode getTransformedCorrelatedExpression(XNode expression, DBRQueryKeySet fields, String alias) {
            // The expression is cloned so the stored node is never modified.
            XNode xn = expression.cloneNode();
            // A bare column node is rewritten directly, without walking its descendants.
            if (xn.isText()) {
               transformCorrelatedColumn(xn,fields,alias);
               
            } else {
                XHIterator xhi = new XHIterator(xn);
                XNode col;
                while(xhi.hasNext()) {
                    col=xhi.getNode();
                    if (col.isText()) {
                        transformCorrelatedColumn(col,fields,alias);
                    }
                }
            }
            return xn;
        }
        
        /**
         * Transform correlated column in where clause with export name and group alias
         * @param col column node
         * @param fields correlation fields
         * @param alias correlation alias
         */
        private void transformCorrelatedColumn(XNode col, DBRQueryKeySet fields, String alias) {
            for(int i = 0; i<fields.size(); i++) {
                // The match on the use name is case-insensitive, e.g. use A.S with alias Qkext
                // becomes Qkext. followed by the field's export name.
                if(col.value().equalsIgnoreCase(fields.get(i).use)) {
                    col.setInnerText(alias+"."+fields.get(i).export);
                }
            }
        }
                
        /**
         * Obtains the where condition of the subquery enclosed in parentheses
         * @return alternate WHERE condition in the subquery
         */
        public String getSubqWhereExpressionOld() {
            String sql = "";

            if (bWhere != null) {
                sql += "(" + new QueryWriter().getInnerSql(bWhere) + ")";
            }
            return sql;
        }


        /**
         * For debugging: returns definition of subquery
         */
        @Override
        public String toString() {
            return "ON: " + this.getSubqOnExpression() + " QUERY: " + new QueryWriter().getInnerSql(dbrQuery.getQuery().getRoot());
        }
    }

    /**
     * Create object for subquery defined by a DBRQuery with its mapping data
     *
     * @param groupKeys group keys of this subquery
     * @param dbrQuery DBRQuery of subquery in current query
     * @param baseKeys keys (used to detect duplicated columns)
     * @param selectFields fields in the select clause (used to detect duplicates)
     * @param useExportedKeys true if use the export names for subquery correlation
     * @param subqId subquery id used to build the subquery alias
     */
    public void addSubQuery(DBRQueryKeySet groupKeys, DBRQuery dbrQuery, DBRQueryKeySet baseKeys, DBRQueryKeySet selectFields, boolean useExportedKeys, int subqId) {
        SubqueryInMap sMap;
        // NOTE beware that the subquery is added internally, but not as a DBRQuery children
        // Subquery map is NOT updated,just this.subqueryMaps

        sMap = new SubqueryInMap(dbrQuery, groupKeys, baseKeys, selectFields, useExportedKeys, "QKAS" + String.valueOf(subqId));
        // The position in subqueryMaps is significant. getSubqueriesSql indexes correlationFields
        // and builds the QKSHCF aliases by this position. The alias passed above is QKAS followed
        // by subqId, e.g. 2 gives QKAS2.
        subqueryMaps.add(sMap);

        // Group keys of each subquery are accumulated into this map's gKeys; a null set is
        // skipped.
        if (groupKeys != null) {
            gKeys.add(groupKeys);
        }

        // Add optimization of scalar subqueries in the group
        // Not include in subquery the sum aggregate that must be optimized externally
        // For example: 'Select 1.0*sum(T2.A)/500 from T2 where B = (select max(C) from T1 where id_T1 = id_T2)')
        boolean optimizeSum = false;
        // Sum optimization can only be detected when the subquery has its own map.
        if (sMap.dbrQuery.getQueryMap() != null) {
           optimizeSum = isSumSubqueryOptimized(sMap.dbrQuery.getQueryMap().baseQuery);
        }
        Query subq=sMap.dbrQuery.getQueryOriginal();

        // The scalar join shortcut is used only for a scalar subquery with no nested subqueries
        // and no sum optimization, and only when window-function groups are disabled.
        if (subq.isScalarSubquery() && !subq.hasSubqueries() && !optimizeSum 
              && !DBRParameters.ENABLE_GROUPS_USING_WINDOW_FUNCTIONS) // TODO permitir scalar de la forma MIN,MAX,AVG,AVG(MIN)AVG(MAX). Introducir un xattr'optimizedScalar'
        {   
            sMap.optimizedScalarSubquery = true;
        }
    }

    /**
     * Gets all field names for select from mapping obtained from base, group keys and possibly other fields, and subqueries<br>
     * Overrides the method including EXPANDED QKSUBQ structures.
     *
     * @param includeAlias true then each field returns also the alias if any, 
     * some uses use the raw field names, and includeAlias controls these cases
     * @param includeFieldNames true if include other field names besides base key names
     * @param includeHaving true if include fields in having expression
     * @return field names
     */
    @Override
    public String[] getFieldNames(boolean includeAlias, boolean includeFieldNames, boolean includeHaving) {
        // Field names default to use names.
        return getFieldNames(false, includeAlias, includeFieldNames, includeHaving);
    }

    /**
     * Gets all field names for select from mapping obtained from base, group keys and possibly other fields, and subqueries<br>
     * Overrides the method including EXPANDED QKSUBQ structures
     * 
     * @param useExportNames true if use the export names instead of the use names for fields
     * @param includeAlias true then each field returns also the alias if any, 
     * some uses use the raw field names, and includeAlias controls these cases
     * @param includeFieldNames true if include other field names besides base key names
     * @param includeHaving true if include fields in having expression
     * @return field names
     */
    public String[] getFieldNames(boolean useExportNames, boolean includeAlias, boolean includeFieldNames, boolean includeHaving) {
        List names = new ArrayList();
        // Order of columns: original select fields when requested, then base keys of the main
        // query and its subqueries, then other fields of the subqueries.
        if (includeFieldNames) {
            names.addAll(getSelectFieldNamesSubq(useExportNames, 0, includeAlias));

        }
        names.addAll(getBaseKeyNamesSubq(useExportNames, this, 0, true, includeAlias, includeHaving));

        names.addAll(getOtherFieldNamesSubq(useExportNames, 0, includeAlias));

        return (String[]) names.toArray(new String[0]);
    }



    /**
     * Get select field names in this tree map, including both lists for base and subqueries
     *
     * @param useExportNames to use export names
     * @param mapId map Id
     * @param includeAlias include aliases
     * @return field names
     */
    protected List getSelectFieldNamesSubq(boolean useExportNames, int mapId, boolean includeAlias) {
        List names = getNamesByXName(useExportNames, "", oFields, includeAlias);
        for (int j = 0; j < subqueryMaps.size(); j++) {
            DBRQueryMapSubq.SubqueryInMap sMap = subqueryMaps.get(j);
            names.addAll(getNamesByXName(useExportNames, "", sMap.oFields, includeAlias));
        }

        return names;
    }

    /**
     * Get other field names in this tree map, including both lists for base and subqueries
     *
     * @param useExportName to use export name
     * @param mapId map Id
     * @param includeAlias include aliases
     * @return other field names
     */
    protected List getOtherFieldNamesSubq(boolean useExportName, int mapId, boolean includeAlias) {
        List names = new ArrayList();
        for (int j = 0; j < subqueryMaps.size(); j++) {
            DBRQueryMapSubq.SubqueryInMap sMap = subqueryMaps.get(j);
            names.addAll(getNamesByXName(useExportName, "", sMap.dbrQuery.otherFields, includeAlias));
        }
        return names;
    }

    /**
     * Gets base key names of the map and, optionally, of its subqueries
     *
     * @param useExportNames true if use the export names
     * @param map map to get the keys from
     * @param mapId map Id
     * @param includeSubqueries include subqueries
     * @param includeAlias include aliases
     * @param includeHaving include fields in having expression
     * @return base key names
     */
    private List getBaseKeyNamesSubq(boolean useExportNames, DBRQueryMapSubq map, int mapId, boolean includeSubqueries, boolean includeAlias, boolean includeHaving) {
        List names = new ArrayList();
        if (useExportNames) {
            names.addAll(getNamesByExportName("", map.bKeys, includeAlias));
        } else {
            names.addAll(getNamesByUseName("", map.bKeys, includeAlias));
        }

        if (includeSubqueries) {
            for (int j = 0; j < map.subqueryMaps.size(); j++) {
                DBRQueryMapSubq.SubqueryInMap sMap = map.subqueryMaps.get(j);
                // Subqueries in limited-subquery mode always use export names, because their
                // columns come out of the derived table under "use AS export" aliases.
                names.addAll(sMap.getBaseKeyNames((sMap.optimizeModeSubq || useExportNames), includeAlias,includeHaving));
            }
        }

        return names;
    }

    /**
     * Get all base keys of this query map expanded with the base keys of the subqueries.
     *
     * @return base keys
     */
    public DBRQueryKeySet getBaseKeys() {
        DBRQueryKeySet names = new DBRQueryKeySet();

        // Main base keys come first, then each subquery's keys in subquery order. Keys of negated
        // subqueries carry NULL as their use name.
        for (int i = 0; i < bKeys.size(); i++) {
            names.add(bKeys.get(i));
        }

        for (int j = 0; j < subqueryMaps.size(); j++) {
            DBRQueryMapSubq.SubqueryInMap sMap = subqueryMaps.get(j);
            for (int i = 0; i < sMap.bKeys.size(); i++) {
                names.add(sMap.bKeys.get(i));
            }
        }

        return names;
    }

    /**
     * Get all fields in the SELECT expression after the query has been transformed with the export aliases.
     * @return export names
     */
    @Override
    public DBRQueryKeySet getExportColumnsForRename() {
        return super.getExportColumnsForRename(this);
    }

    /**
     * Get new Sql query from map
     *
     * @param includeOriginalSelectFields true if include the select fields of the original query
     * @param includeOrderByKeys true if add an ORDER BY clause with the keys
     * @return SQL query
     */
    @Override
    public String getSQL(boolean includeOriginalSelectFields, boolean includeOrderByKeys) {
        String sql = "";
        boolean setRank = false;
        DBRQueryOptimizer optimizer = null;


        // Only the first subquery map is consulted here. Its rank mode applies to the whole
        // statement and its database builds the optimizer. At least one subquery map must have
        // been added before this is called.
        if (this.subqueryMaps.get(0) != null) {
            if (this.subqueryMaps.get(0).optimizeModeRank) {
                setRank = true;
            }
            optimizer = new DBRQueryOptimizer(this.subqueryMaps.get(0).dbrQuery.getDB());
        }
        
        if (setRank) {
           // Esto se superpone al LIMIT_SUBQUERY_ROWS que es un subset
           sql+="SELECT * from(";
        }
        
        // TODO: expandir desde maps hacia cualquier mapa con todos los agregados
        // TODO: por ahora set por la subquery

        String rankColumn = "";

        if (setRank) {
            // Solo una key basta
            DBRQueryKeySet bk = new DBRQueryKeySet();
            // Only the first base key of the main map is used to build the rank column.
            bk.add(this.bKeys.get(0));
            List names;
            names = getNamesByUseName("", bk, false);
            // Duplicate removal
            String namesStr = Str.listToString(StrCI.removeDuplicates((String[]) names.toArray(new String[0])), ", ");
            // The rank column is exposed as QKRNKS0 and filtered below so that at most
            // OLD_LIMIT_SUBQUERY_ROWS rows are kept for each rank.
            rankColumn = optimizer.getSQLColumnLimitRowsInGroupOld("", namesStr, "QKRNKS0");
        }
        
        sql += getSQL(optimizer,includeOriginalSelectFields,rankColumn);
        
           // Closes the SELECT * wrapper opened above; both parts depend on the same setRank flag.
           if (setRank) {
               sql +=") QKRNKQRY where QKRNKS0<="+DBRParameters.OLD_LIMIT_SUBQUERY_ROWS;
           }

        if (DBRParameters.GENERATE_GROUP_BY &&includeOrderByKeys) { // TODO !!!
            // obtiene nombres de campos de la tabla principal...
            String[] orderList = getFieldNames(setRank,false,false, false);
            // The order list is built with export names whenever the rank wrapper is used (first
            // argument setRank). The ORDER BY then sits outside the QKRNKQRY derived table and can
            // only refer to its column aliases. NULL placeholders from negated subqueries and the
            // '1' literal are removed, as are case-insensitive duplicates; if nothing is left, no
            // ORDER BY is written.
            String[] orderColumns = StrCI.removeDuplicates(StrCI.remove(new String[]{"NULL","'1'"}, orderList));
            // al usar grupos es posible que el select contenga otras expresiones, pero 
            // por ahora se ordena asi {FUTURE MEJORAR ESTO)
            if (orderColumns.length != 0) {
               sql += "\n ORDER BY " + Str.listToString(orderColumns,", ");
            }
        }
        if (LOG) {
            Log.write("DBRQueryMapSubq.getSQL: " + sql);
        }
        return sql;
    }

    /**
     * Get SQL query from map based in fields and subqueries
     * @param optimizer query optimizer
     * @param includeOriginalSelectFields true if include the select fields of the original query
     * @param rankColumn rank column twhen group subquery optimization
     * @return SQL query
     */
    public String getSQL(DBRQueryOptimizer optimizer, boolean includeOriginalSelectFields, String rankColumn) {
        String sql = "";
        // Use names with aliases, including having fields; case-insensitive duplicates are removed
        // below.
        String[] selectList = getFieldNames(false, true, includeOriginalSelectFields, true);

        sql += "SELECT " + Str.listToString(StrCI.removeDuplicates(selectList), ", ");
        // The rank column is appended after the field list only in rank mode.
        if (!rankColumn.equals("")) {
            sql +=", "+rankColumn;
        }
        Query fromQuery = baseQuery;

        // FROM Main_query
        // LEFT JOIN subqueries...
        sql += "\n FROM " + new QueryWriter().getInnerSql(fromQuery.getFrom());
        // A null correlation list means no correlation renaming in the ON expressions.
        sql += getSubqueriesSql(optimizer, null, "");

        // WHERE whereExpression subqueries optimized
        String sqlWhere = "";
        // Conditions on mapped subqueries in the main WHERE are replaced by their ON and WHERE
        // expressions; with no WHERE, only blank space is appended.
        if (fromQuery.getWhere() != null) {
            SubqueryWhere sWhere = new SubqueryWhere(fromQuery.getWhere(), this.subqueryMaps);
            XNode newXWhere = sWhere.getWhere();
            sqlWhere = new QueryWriter().getSql(newXWhere); 
        }
        sql += "\n  " + sqlWhere;

        // GROUP BY 
        if (fromQuery.getGroupBy() != null) {
            // GROUP BY and HAVING are copied from the base query unchanged.
            sql += "\n " + new QueryWriter().getSql(fromQuery.getGroupBy());
        }

        // HAVING selectedExpression (case of subqueries in HAVING clause)
        if (fromQuery.getHaving() != null) {
            sql += "\n " + new QueryWriter().getSql(fromQuery.getHaving());
        }


        return sql;
    }

    /**
     * Get the joins of the non negated subqueries
     * @param optimizer query optimizer
     * @param correlationFields List of correlation fields for each subquery
     * @param correlationAlias Qkext for externalsubquery correlation  or 'mm0' for correlated aggregation subqueries in having clause
     * @return sql subquery string
     */
    public String getSubqueriesSql(DBRQueryOptimizer optimizer, List<DBRQueryKeySet> correlationFields, String correlationAlias) {
        StringBuilder sql = new StringBuilder();
        boolean optimize;
        // correlationFields is indexed by the position of each map in subqueryMaps, including
        // negated ones. It therefore needs one entry per subquery map.
        for (int i = 0; i < subqueryMaps.size(); i++) {
            SubqueryInMap sMap = subqueryMaps.get(i);
            // Negated subqueries add no join; their keys are already NULL in the select list.
            if (!sMap.sNegated) {           
                if (DBRQuery.LOG_OPT) {
                    System.out.println("DBRQueryMapSubq.getSubqueriesSql: Set subquery at the join on clause");
                }
                // Whether the whole subquery becomes the derived table is decided from the
                // transformed query.
                optimize = isNoScalarSubqueryOptimized(sMap.dbrQuery.getQuery());
                // A having-correlated subquery always uses the general join, even when the scalar
                // shortcut was enabled.
                if (sMap.optimizedScalarSubquery && !sMap.isHavingCorrelated()) {
                    sql.append(sMap.getOptimizedScalarSubqExpressions());
                } else {
                    sql.append("\n ").append("  ").append(sMap.getJoinType()).append(" ").append(sMap.getSubqBaseExpression(optimizer, optimize));
                    if (correlationFields == null) {
                        sql.append("\n ").append("  ON ").append(sMap.getSubqOnExpression("", new DBRQueryKeySet(), ""));
                    } else if (!sMap.isHavingCorrelated()) {
                        sql.append("\n ").append("  ON ").append(sMap.getSubqOnExpression("", correlationFields.get(i), correlationAlias));
                    } else {
                        // The outer term of a having-correlated subquery is the select alias
                        // QKSHCF followed by its position.
                        sql.append("\n ").append("  ON ").append(sMap.getSubqOnExpression(getSubqHavingCorrelatedFieldAlias(i), correlationFields.get(i), correlationAlias));
                    }
                }
            }
        }
        return sql.toString();
    }

    /**
     * Get prefix alias used for fields used for having-correlated subqueries in SELECT clause, substituting aggregates within them
     * @param subqId subquery id used for alias
     * @return alias
     */
    public String getSubqHavingCorrelatedFieldAlias(int subqId) {
        // Example: position 1 gives QKSHCF1.
        return "QKSHCF" + subqId;
    }
  
    
    /**
     * Get subquery where from other sql query, if for example the where has some expression requiring a subquery in where, then the subquery is replaced
     */
    public String getSubqueryWhere(XNode xWhere, List<SubqueryInMap> subqueryMaps) {
        SubqueryWhere sWhere = new SubqueryWhere(xWhere, subqueryMaps);
        XNode newXWhere = sWhere.getWhere();
        return new QueryWriter().getSql(newXWhere);
    }
  
    /**
     * For debugging: returns definition of subquery
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(super.toString());
        for (int i = 0; i < this.subqueryMaps.size(); i++) {
            s.append("\n Subquery ").append(i).append(": ").append(this.subqueryMaps.get(i).toString());
        }
        return s.toString();
    }

    /**
     * Class for getting where non subquery clause referencing table in from clause
     * <p>IT can contain subqueries, for example, where the subquery has the correlation field in where
     * <pre>{@code
     *   select * from T1 where X = (SELECT MIN(X2) FROM T2 WHERE Y2=Y)
     * }</pre>
     */  
    public class SubqueryWhere {
       
        private XNode xWhere;
        private List<SubqueryInMap> sMaps;
        
        public SubqueryWhere(XNode xWhere, List<SubqueryInMap> sMaps) {
            this.xWhere = xWhere;
            this.sMaps = sMaps;
        }
       
        public XNode getWhere() {
            // define el clouneNode para regresar donde se pegue
            XNode where = xWhere.cloneNode();

            // Works on a clone so the base query's WHERE stays unchanged across calls.
            List conditions = new SQLConditionExt(where).getConditionNodesInParseTree();
            for (int i = 0; i < conditions.size(); i++) {
                QueryCondition cond = (QueryCondition) conditions.get(i);
                XNodeList subqs = cond.getSubqueries();
                // Only conditions that contain exactly one subquery are replaced.
                if (subqs.size() == 1) {
                    String thisSubq = new QueryWriter().getSql(subqs.get(0));
                    for (int j = 0; j < sMaps.size(); j++) {
                        SubqueryInMap sMap = sMaps.get(j);
                        String mapSubq = new QueryWriter().getSql(sMap.dbrQuery.getQueryOriginal().getRoot());
                        // Replaces the condition containing the mapped subquery by its ON and WHERE expressions
                        if (thisSubq.equals(mapSubq) && !sMap.sNegated) {

                            // Maps are matched by comparing the generated SQL text of the
                            // condition's subquery with the original root of each map.
                            String newWhereOn = "";

                            // A necessary condition is already enforced by the INNER JOIN, so its
                            // ON part is left out.
                            if (!sMap.isNecessaryCondition()) {
                                // An optimized scalar subquery keeps the original condition text,
                                // because its comparison is already inside the join.
                                if (sMap.optimizedScalarSubquery) {
                                    newWhereOn = new QueryWriter().getSql(((QueryCondition) conditions.get(i)).getCondNode());
                                } else {
                                    newWhereOn = sMap.getSubqOnExpression(); // simple condition refering subquery status
                                }
                            }
                            String newWhereWhere = sMap.getSubqWhereExpression();

                            // If the WHERE part equals the ON part, it is dropped so it does not
                            // appear twice.
                            if (newWhereOn.equals(newWhereWhere)) {
                                newWhereWhere = "";
                            }

                            if (!newWhereWhere.equals("")) {
                                newWhereWhere = "(" + newWhereWhere + ")";
                            }

                            String newWhere = newWhereOn + (((!newWhereWhere.equals("") && !newWhereOn.equals("")) ? " AND " : "")) + newWhereWhere;
                            // "1=1" is used when neither part produced a condition.
                            if (newWhere.equals("")) {
                                newWhere = "1=1";
                            }
                            // Parentheses are added unless the condition node is already a
                            // parenthesis node.
                            if (!Keyword.key(cond.getCondNode()).is("par")) {
                                newWhere = "(" + newWhere + ")";
                            }
                            XNode xCond = cond.getCondNode();
                            // A bare subquery node is renamed to par so that the new text is
                            // written in place of the subquery.
                            if (Keyword.key(xCond).is(Keyword.KW_SUBQUERY)) {
                                xCond = XUtil.renameNode(xCond, "par");
                            }
                            xCond.setInnerText(newWhere);
                        }
                    }
                }
            }
            return where;
        }
        
    }
    
}
