package in2test.sql.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.QueryAlias;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.QueryException;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;

import in2test.util.In2testException;
import in2test.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Methods that do SQL transformations on the Query to overcome difficulties for analysis.
 */
public class SQLQueryTransformations {
	private static final boolean LOG_ON=false;

	/**
	 * Transforms IN/NOT IN lists of values into logical expressions:
	 * IN becomes a disjunction of equalities and NOT IN a conjunction of inequalities,
	 * enclosed in a par node that replaces the original term and operator.
	 * Applies to the whole tree, including derived tables.
	 */
	public static void transformNoTernaryLogicalExpressions(Query query) {
		XHIterator xhi=new XHIterator(query.getRoot());
		while(xhi.hasNext()) {
			XNode xn=xhi.getNode();
			// Only IN/NOT IN with a text first child, the value-list form, is transformed; other
			// forms are left as they are.
			if(Keyword.key(xn).is(Keyword.KW_IN) && xn.firstChild().isText()) {
				String sXml=getTransformedInLogicalExpression(xn);
				// Order matters: the expression is built from the term before the term is removed;
				// renaming to par makes the node stand in for term and operator. E.g. x IN (1,2)
				// becomes par(par(x eq 1) or par(x eq 2)).
				xn.setInnerXml(sXml);
				xn.parent().removeChild(xn.previousSibling());
				xhi.renameNode("par");
				// Skipping the new children keeps the generated equalities from being visited
				// again.
				xhi.skipChildren();
			}
		}
	}

	private static String getTransformedInLogicalExpression(XNode node) {
		XNode xType=node;
		XNode xTerm=node.previousSibling();
		
		String lop,rop;
		Keyword inType=Keyword.key(xType);
		if(inType.is("in")) {
			lop="<or/>";
			rop="<eq/>";
		}
		else if(inType.is("notin")) {
			lop="<and/>";
			rop="<ne/>";
		}
		else throw new QueryException("Query.transformInLogicalExpression: Invalid operator "+inType.toString());
		
		XIterator xi=new XIterator(xType);
		XNodeList xRight=new XNodeList();
		while(xi.hasNext()) {
			// Comma separators are dropped so only values get paired with the operator.
			if(!Keyword.key(xi.getNode()).is("coma")) {
				xRight.add(xi.getNode());
			}
		}
		StringBuilder sXml=new StringBuilder();
		for(int i=0;i<xRight.size();i++) {
			// Operators go between items only, so a single value gives one par with no logical
			// operator.
			if(i!=0) sXml.append(lop);
			sXml.append("<par>"+xTerm.outerXml()+rop+xRight.get(i).outerXml()+"</par>");
		}
		return sXml.toString();
	}

	/**
	 * For each negated relational condition in where or having clauses whose right side
	 * is a scalar subquery, removes the negation by replacing the operator with its inverse
	 * and renames the condition node to hpar.
	 */
	public static void transformNegatedScalarSubqueryExpressions(Query query) {
		// Covers every query in the tree, including subqueries, each with its where and having.
		List<Query> allQueries=query.getAllQueries(query.getRoot());
		for(int i=0;i<allQueries.size();i++) {
			Query q=allQueries.get(i);
			List<QueryCondition> allConds=new ArrayList<>();
			if(q.getWhere()!=null) {
				SQLConditionExt cond=new SQLConditionExt(q.getWhere());
				allConds.addAll(cond.getConditionNodesInParseTree());
			}
			if(q.getHaving()!=null) {
				SQLConditionExt cond=new SQLConditionExt(q.getHaving());
				allConds.addAll(cond.getConditionNodesInParseTree());
			}
			for(int j=0;j<allConds.size();j++) {
				QueryCondition cond=allConds.get(j);
				// Only a negated relational condition whose right side is a scalar subquery is
				// rewritten.
				if(Keyword.key(cond.getCondNode()).is("not") && cond.isRelational() && Keyword.key(cond.getRelationalRight()).is(Keyword.KW_SCALAR_SUBQUERY)) {
					XNode root=cond.getCondNode();
					XNode oldOperator=cond.getRelationalOperator();
					Keyword oldOperatorKey=Keyword.key(oldOperator);
					String newOperator=oldOperatorKey.getInverseOperator();
					// Inverting the operator and renaming the not node to hpar together keep the
					// meaning while dropping the negation.
					root.replaceChild(root.createElement(newOperator), oldOperator);
					
					XUtil.renameNode(root,"hpar");
				}
			}
		}
	}

	public static Query removeDerivedTables(Query query) {
		// The query is returned unchanged unless it is not a view or union, has a single derived
		// table without group by or having, and has group by or having but no where. Otherwise it
		// is rewritten in place and the same object is returned.
		if(query.getView()!=null || query.isUnion()) return query;		
		XNodeList xTables=query.getTableReferences(true,false);
		if(xTables.size()!=1 || !Keyword.key(xTables.get(0)).isDerivedTable()) return query;
		SQLQueryFactory factory=new SQLQueryFactory();
		Query dt=factory.getNew(xTables.get(0));
		if(dt.getGroupBy()!=null || dt.getHaving()!=null) return query;
		if(query.getGroupBy()==null && query.getHaving()==null) return query;
		if(query.getWhere()!=null) return query;
		Log.write("SQLQueryTransformations.removeDerivedTables: Transform original");
		Map<String,XNode> fieldsMap=dt.getSelectListAsMap();
		XNodeList oldFields=new XNodeList();
		if(query.getGroupBy()!=null) oldFields.add(query.getExpressionFieldNames(query.getGroupBy())); 
		if(query.getHaving()!=null) oldFields.add(query.getExpressionFieldNames(query.getHaving()));
		for(int i=0;i<oldFields.size();i++) {
			// Group by and having fields are replaced by clones of the derived table select item,
			// looked up by the lowercased field text.
			XNode newField=fieldsMap.get(oldFields.get(i).innerText().toLowerCase());
			oldFields.get(i).parent().replaceChild(newField.cloneNode(),oldFields.get(i));			
		}
		if(query.getGroupBy()==null && query.getHaving()==null) {
			dt.getSelect().setInnerXml("<asterisk/>");
		}
		else {
			dt.getSelect().setInnerXml("<countx/>");
			if(query.getGroupBy()!=null) dt.getRoot().appendChild(query.getGroupBy());
			if(query.getHaving()!=null) dt.getRoot().appendChild(query.getHaving());
		}
		// The outer root takes the derived table content, now holding the moved group by and
		// having.
		query.getRoot().setInnerXml(dt.getRoot().innerXml());
		//refresh the query from its modified root
		query.replaceRoot(query.getRoot()); 
		Log.write("removeDerivedTables: Transformed");
		return query;
	}

	public static boolean isJANestingTransformed(Query query) {
		// Only derived tables marked jatransformed="true" by transformJANesting qualify.
		if(query.isDerivedTable() && query.getRoot().getAttribute("jatransformed").equals("true")) return true;
		return false;
	}

	public static boolean isJANestingTransformed(XNode xQuery) {
		// Non-element nodes are never JA-transformed.
		if(xQuery.isElement()) return isJANestingTransformed(new SQLQueryFactory().getNew(xQuery));
		return false;
	}

	public static String getJANestingAggregateFunctionName(Query query) {
		if(isJANestingTransformed(query)) return query.getRoot().getAttribute("optscalarsubq");
		return "";
	}

	/**
	 * @return the select field of a JA Nesting transformed query that holds the aggregate,
	 * looked up first by alias and then by its sql
	 */
	public static XNode getJANestingAggregateField(Query query) {
		XNodeList sFields=query.getSelectFields();
		for(int i=0;i<sFields.size();i++) {
			// Alias match is tried across all fields before the sql match.
			if(QueryAlias.getAlias(sFields.get(i)).equals("AGG")) return sFields.get(i);
		}
		for(int i=0;i<sFields.size();i++) {
			if(new QueryWriter().getInnerSql(sFields.get(i)).equals("AGG")) return sFields.get(i);
		}
		throw new In2testException("SQLQueryTransformations.getJANestingAggregateField",
				"Can't find aggregate field in JA Nesting transformed query");
	}

	/**
	 * JA Nesting transformation of a query with an aggregate and correlation clauses:
	 * moves the from (and the non correlated where conditions) into a derived table JATEMP
	 * that selects the correlated fields and the aggregate grouped by the correlated fields,
	 * then the outer query references JATEMP.AGG and JATEMP.RjCn in place of the originals.
	 */
	public static void transformJANesting(Query query,List<QueryCondition> clauses) {
		XNode temp=query.getFrom().createElement("derivedtable");
		temp.setAttribute("jatransformed","true");
		if(!query.getRoot().getAttribute("optscalarsubq").equals("")) {
			temp.setAttribute("optscalarsubq",query.getRoot().getAttribute("optscalarsubq"));
		}
		XNode tempSelect=temp.appendChild("select");
		for(int i=0;i<clauses.size();i++) {
			XNode tempCorrelated=tempSelect.appendChild(clauses.get(i).getRelationalRight().cloneNode());
			// One clause gives alias RjCn, more give RjCn_0, RjCn_1 and so on; the outer
			// references built below use the same names, so both must stay in step.
			QueryAlias.setAlias(tempCorrelated,true,"RjCn"+(clauses.size()>1?"_"+i:""));
			tempSelect.appendChild("coma");
		}
		// The first select field is taken as the aggregate.
		XNode tempAggregate=query.getSelectFields().get(0).cloneNode();
		tempSelect.appendChild(tempAggregate);
		QueryAlias.setAlias(tempAggregate,true,"AGG");
		
		XNode tempFrom=query.getFrom().cloneNode();
		temp.appendChild(tempFrom);
		int logicalCount=0;
		XIterator xi=new XIterator(query.getWhere());
		while(xi.hasNext()) {
			if(Keyword.key(xi.getNode()).is(Keyword.KW_LOGICAL_OP)) logicalCount++;			
		}
		// n logical operators join n+1 conditions, so an inner where is only built when conditions
		// remain beyond the correlation clauses. E.g. 2 clauses with 2 operators leave one
		// condition for the inner query.
		if(logicalCount+1>clauses.size()) {
			XNode tempWhere=getAndTransformJAWhere(query.getWhere(),clauses);
			temp.appendChild(tempWhere);
		}
		XNode tempGroupby=temp.appendChild("groupby");
		for(int i=0;i<clauses.size();i++) {
			if(i>0) tempGroupby.appendChild("coma");
			tempGroupby.appendChild(clauses.get(i).getRelationalRight().cloneNode());
		}
		// The text node replaces the old aggregate in place, keeping its position in the select
		// list; its alias, if any, is copied over.
		XNode tempAggregateAlias=tempAggregate.createText("JATEMP.AGG");
		
		query.getFrom().setInnerXml("");
		query.getFrom().appendChild(temp);
		QueryAlias.setAlias(temp,false,"JATEMP");
		XNode oldAggregate=query.getSelectFields().get(0);
		String oldAggregateAlias=QueryAlias.getAlias(oldAggregate);
		oldAggregate.insertAfter(tempAggregateAlias);
		oldAggregate.parent().removeChild(oldAggregate);
		if(!oldAggregateAlias.equals("")) QueryAlias.setAlias(tempAggregateAlias,true,oldAggregateAlias);
		
		for(int i=0;i<clauses.size();i++) {
			XNode tempCorrelatedAlias=clauses.get(i).getRelationalRight().createText("JATEMP.RjCn"+(clauses.size()>1?"_"+i:""));

			//replaces the correlated field in the where
			xi=new XHIterator(query.getWhere());
			// Matches by outerXml and replaces only the first match of each correlated field.
			while(xi.hasNext()) {
				if(xi.getNode().outerXml().equals(clauses.get(i).getRelationalRight().outerXml())) {
					XNode matchedNode=xi.getNode();
					matchedNode.insertAfter(tempCorrelatedAlias);
					matchedNode.parent().removeChild(matchedNode);
					break;
				}
			}	
		}
	}

	/**
	 * Consolidate/build the new inner where clause 
	 * @param outerWhere used as source, then can be assigned to the inner query
	 * @param correlationClauses used as condition to filter and remove from outer query
	 * @return the new inner where clause
	 */
	private static XNode getAndTransformJAWhere(XNode outerWhere,List<QueryCondition> correlationClauses) {
		// Matches are collected first and removed after the loop so removal does not disturb
		// iteration. What remains becomes the inner where; the outer where is rebuilt from the
		// correlation clauses joined by and.
		XNode tempWhere=outerWhere.createElement("where");
		
		XIterator xi=new XIterator(outerWhere);
		XNodeList toDelete=new XNodeList();
		while(xi.hasNext()) {
			for(int i=0;i<correlationClauses.size();i++) {
				if(xi.getNode().outerXml().equals(correlationClauses.get(i).getCondNode().outerXml())) {
					toDelete.add(xi.getNode());
				}
			}
		}
		for(int i=0;i<toDelete.size();i++) {
			SQLConditionExt cond=new SQLConditionExt(toDelete.get(i));
			cond.removeFromLogicalExpression();
		}
		tempWhere.setInnerXml(outerWhere.innerXml());
		StringBuilder outerWhereStr=new StringBuilder();
		for(int i=0;i<correlationClauses.size();i++) {
			if(i!=0) outerWhereStr.append("<and/>");
			XNode newClause=correlationClauses.get(i).getCondNode();
			outerWhereStr.append(newClause.innerXml());
		}
		outerWhere.setInnerXml(outerWhereStr.toString());
		return tempWhere;
	}

	/**
	 * Transform {not} exists subqueries into scalar subqueries that count rows:
	 * EXISTS -> 0 < count and NOT EXISTS -> 0 = count
	 */
	public static void transformExistSubqueries(Query query) {
		List<Query> allq=query.getAllQueries(query.getRoot(),true,true);
		for(int i=0;i<allq.size();i++) {
			Query subquery=allq.get(i);
			// Only subqueries whose root is exists or not exists are rewritten.
			if(!subquery.isSubquery()) continue;
			Keyword key=Keyword.key(subquery.getRoot());
			if(!key.is(Keyword.KW_EXISTS)) continue;
			XNode newExp=subquery.getRoot().createElement("hpar");
			newExp.appendChild(subquery.getRoot().createText("0"));
			// EXISTS becomes 0 lt count, so at least one row; NOT EXISTS becomes 0 eq count.
			newExp.appendChild(key.is("exists")?"lt":"eq");
			XNode newSubq=newExp.appendChild(Keyword.KW_SCALAR_SUBQUERY[0]);
			// The select is replaced before the content is copied, so the copied subquery counts
			// rows.
			subquery.getSelect().setInnerXml("<countx/>");
			
			newSubq.setInnerXml(subquery.getRoot().innerXml());
			// The new expression is inserted before the old root is removed, since the root is the
			// insertion anchor.
			subquery.getRoot().insertBefore(newExp);
			subquery.getRoot().parent().removeChild(subquery.getRoot());
		}
		//re-fill after the tree has been modified
		query.fillAttributes(query.getRoot(), true);
		
		
	}

			
}
