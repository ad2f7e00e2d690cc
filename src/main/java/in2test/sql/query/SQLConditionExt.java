package in2test.sql.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.QueryCondition;
import giis.tdrules.query.QueryField;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.xml.XHIterator;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Extended QueryCondition with extra methods 
 */
public class SQLConditionExt extends QueryCondition {

	public SQLConditionExt(XNode condNode) {
		super(condNode);
	}
	// Factory method used for convenience
	public static SQLConditionExt cond(XNode condNode) {
		return new SQLConditionExt(condNode);
	}

	/**
	 * @return list of base conditions in the condition/expression
	 */
	public List<QueryCondition> getConditionNodesInParseTree() {
		List<QueryCondition> conds=new ArrayList<>();
		addConditionNodesInParseTree(conds);
		return conds;
	}

	/**
	 * A base condition wrapped in a single-child nesting or top-level node is unwrapped and the
	 * inner node collected. Otherwise every child except logical operators is visited recursively,
	 * so and/or nodes are never collected.
	 */
	private void addConditionNodesInParseTree(List<QueryCondition> conds) {
		if(isBaseCondition()) {
			if((Keyword.key(condNode).is(Keyword.KW_NESTING_KEYWORDS) || Keyword.key(condNode).is(Keyword.KW_TOPLEVEL)) && condNode.childCount()==1) {
				cond(condNode.firstChild()).addConditionNodesInParseTree(conds);
			}
			else {
				conds.add(this);
			}
		}
		else {
			XIterator xi=new XIterator(getCondNode());
			while(xi.hasNext()) {
				if(!Keyword.key(xi.getNode()).is(Keyword.KW_LOGICAL_OP)) {
					SQLConditionExt cond=new SQLConditionExt((xi.getNode()));
					cond.addConditionNodesInParseTree(conds);
				}
			}
		}
	}

	/**
	 * @return true if it is !=, =... or single predicate, looking inside single-child nesting nodes
	 */
	public boolean isBaseCondition() {
		// Only direct children are checked for logical operators; deeper operators are reached
		// through the single-child unwrapping below.
		XNode xcond=getCondNode();
		XIterator xi=new XIterator(xcond);
		while(xi.hasNext()){
			Keyword key=Keyword.key(xi.getNode());
			if(key.is(Keyword.KW_LOGICAL_OP)) return false;
		}
		if((Keyword.key(xcond).is(Keyword.KW_NESTING_KEYWORDS) || Keyword.key(xcond).is(Keyword.KW_TOPLEVEL)) && xcond.childCount()==1) {
			return new SQLConditionExt(xcond.firstChild()).isBaseCondition();
		}
		return true;
	}

	/**
	 * Removes this condition together with one adjacent logical operator, so the remaining
	 * operands stay separated by exactly one operator. At either end the only neighbour goes; in
	 * the middle an adjacent "and" is preferred, first before, then after, else the previous
	 * sibling.
	 */
	public void removeFromLogicalExpression() {
		if(condNode.previousSibling()==null) {
			if(condNode.nextSibling()!=null) condNode.parent().removeChild(condNode.nextSibling()); 				
		}
		else if(condNode.nextSibling()==null) {
			if(condNode.previousSibling()!=null) condNode.parent().removeChild(condNode.previousSibling()); 				
		}
		else if(Keyword.key(condNode.previousSibling()).is("and")) {
			condNode.parent().removeChild(condNode.previousSibling()); 								
		}
		else if(Keyword.key(condNode.nextSibling()).is("and")) {
			condNode.parent().removeChild(condNode.nextSibling()); 						
		}
		else condNode.parent().removeChild(condNode.previousSibling());
		// Must come last: the sibling lookups above need condNode still attached to its parent.
		condNode.parent().removeChild(condNode); 				
	}

	/**
	 * @return the condition with aggregates replaced by their arguments enclosed in par
	 */
	public XNode getAggregatesReplacedByArguments() {
		return getAggregatesReplacedByTag("par");
	}

	/**
	 * @param newTag tag that replaces each aggregate, keeping its arguments
	 * @return the condition (cloned or new) with the aggregates replaced
	 */
	public XNode getAggregatesReplacedByTag(String newTag) {
		// condNode is never modified: an aggregate root gets a new element holding its arguments,
		// anything else is edited on a clone.
		XNode cond=condNode;
		if(Keyword.key(cond).is(Keyword.KW_AGGREGATE)) {
			String argument=cond.innerXml();
			cond=cond.createElement(newTag);
			cond.setInnerXml(argument);
		}
		else {
			cond=cond.cloneNode();
			XHIterator xhi=new XHIterator(cond);
			while(xhi.hasNext()) {
				if(Keyword.key(xhi.getNode()).is(Keyword.KW_AGGREGATE)) {
					//if aggregate is over, we remove "over" - this method is for where or having clauses
					if(xhi.getNode().nextSibling()!=null && Keyword.key(xhi.getNode().nextSibling()).is("over")) xhi.getNode().parent().removeChild(xhi.getNode().nextSibling());
					String argument=xhi.getNode().innerXml();
					xhi.renameNode(newTag);
					xhi.getNode().setInnerXml(argument);
					// Aggregates inside the moved arguments are not visited again, so nested
					// aggregates are left as they are.
					xhi.skipChildren();
				}
			}
		}
		return cond;
	}

	/**
	 * Returns condNode itself when it is an aggregate, else the first aggregate in iteration
	 * order; with no aggregate it returns condNode, never null.
	 */
	public XNode getAggregateInExpression() {
		if(Keyword.key(condNode).is(Keyword.KW_AGGREGATE)) return condNode;
		XHIterator xhi=new XHIterator(condNode);
		while(xhi.hasNext()) {
			if(Keyword.key(xhi.getNode()).is(Keyword.KW_AGGREGATE)) {
				return xhi.getNode();
			}
		}
		return condNode;
	}

	/**
	 * @return list of all fields and aggregates in this condition (where, having or correlation),
	 * this is, the tree entry points to evaluate
	 */
	public XNodeList getFieldsOrAggregates() {
		XNodeList all=new XNodeList();
		XHIterator xhi=new XHIterator(condNode);
		while(xhi.hasNext()) {
			QueryField field=QueryField.field(xhi.getNode());
			if(field.isFieldName()) {
				all.add(xhi.getNode());
			}
			// skip children from aggregates in order to not consider fields inside the aggregate
			else if(field.isAggregate()) {
				all.add(xhi.getNode());
				xhi.skipChildren();
			}
		}
		return all;		
	}

	
	
}
