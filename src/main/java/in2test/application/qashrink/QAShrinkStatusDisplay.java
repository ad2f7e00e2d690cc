/*
 * Records the progress and results of a shrink run, shows them in the window's labels and tables,
 * and exports them to CSV and XML files. Status text reaches the window either directly or through
 * SwingUtilities.invokeLater, depending on the asynchronous flag. Results build up under
 * rulesSummary as summary elements keyed by an id attribute, with per-query detail nodes in
 * allShrink at position id-1. The no-argument showStatus pushes the tables, the rules and the
 * timer to the window on the event thread. exportRunResults and exportCovResults rewrite their CSV
 * files, keeping any existing contents. Every CSV cell passes through getAttribute, so header rows
 * and data rows are built by the same calls and stay column-aligned.
 */
package in2test.application.qashrink;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;

import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerBase;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.TimeCounter;

import java.io.StringWriter;
import java.util.List;

import javax.swing.SwingUtilities;

public class QAShrinkStatusDisplay implements SQLRunnerStatusInterface
{
	/**
	 * Window whose labels, tables, option widgets, connection fields and file-name constants are
	 * read or written by nearly every method here; it is never checked for null.
	 */
	private QAShrink w=null;
	
	/**
	 * When true, showStatus(String) posts the label update to the Swing event thread instead of
	 * setting it on the calling thread.
	 */
	private boolean asynchronous=false;
	/**
	 * Adds the error, timing and before/after coverage columns to the rules table only; the CSV
	 * exports write those fields either way.
	 */
	private boolean detailed=false;
	/**
	 * Stays null until resetTimer is called; exportRunResults writes a TIME row that reads this
	 * counter, so resetTimer must be called before exporting.
	 */
	private TimeCounter timer=null;
	/**
	 * Shown as label text only when non-empty; reset clears both versions and their labels.
	 */
	public String fpcVersion="";
	public String mutVersion="";
	
	/**
	 * Detail nodes by query id, where id n sits at index n-1; setRulesSummaryAndDetails pads
	 * missing positions with null.
	 */
	public XNodeList allShrink=new XNodeList();
	/**
	 * The before and after lists are read in parallel by exportCovResults, which advances one
	 * position for each node it iterates in rulesSummary.
	 */
	public XNodeList allFpcBefore = new XNodeList();
	public XNodeList allFpcAfter = new XNodeList();
	public XNodeList allMutBefore = new XNodeList();
	public XNodeList allMutAfter = new XNodeList();
	/**
	 * Null until setTablesSummary is called; showTablesTable then does nothing.
	 */
	private XNode tablesSummary=null;
	/**
	 * Root whose summary children, one per query id, feed the rules table and the RULES rows of
	 * the CSV.
	 */
	public XNode rulesSummary=new XNode("<rulessummary/>");
	
	/**
	 * Written to a commands.txt file on export, but only when non-empty.
	 */
	public String generatedCommands="";
	
	/**
	 * For example, ("fpc", 3) shows "Processing fpc 3".
	 */
	public synchronized void showRuleStatus(String ruleType,int ruleId){
		showStatus("Processing "+ruleType+" "+ruleId);
	}
	
	/**
	 * In asynchronous mode the lock covers only the posting, so the label is set later on the
	 * event thread; the final parameter lets the anonymous Runnable capture it.
	 */
	public synchronized void showStatus(final String status){
		if(asynchronous){
			Runnable doWorkRunnable = new Runnable() {
	    		   public void run() {
	    			   w.setStatus(status);
	    		   }
	    	};
	    	SwingUtilities.invokeLater(doWorkRunnable);
		}else{
			w.setStatus(status);
		}
	}
	
	public void setAsynchronous(boolean asynchronous){
		this.asynchronous=asynchronous;
	}
	
	public void setDetailed(boolean detailed){
		this.detailed=detailed;
	}
	
	public QAShrinkStatusDisplay(QAShrink w){
		this.w=w;
	}
	
	/**
	 * Replaces the lists and summary with new objects rather than clearing them, so code holding
	 * the old references keeps the old contents. It leaves the timer, generatedCommands and both
	 * flags unchanged.
	 */
	public void reset(){
		fpcVersion="";
		w.lblFpcVersion.setText("");
		mutVersion="";
		w.lblMutVersion.setText("");
		w.outTablesTable.clearResultSet();
		w.outRulesTable.clearResultSet();
		allShrink=new XNodeList();
		allFpcBefore = new XNodeList();
		allFpcAfter = new XNodeList();
		allMutBefore = new XNodeList();
		allMutAfter = new XNodeList();
		tablesSummary=null;
		rulesSummary=new XNode("<rulessummary/>");
	}
	
	public void errorMessage(String e){
		w.errorMessage(e);
	}
	
	public void resetTimer(){
		// The new counter's milliseconds feed both the status label and the TIME cell of the run
		// CSV.
		timer=new TimeCounter();
	}
	
	public void stopTimer(){
		if(timer!=null)timer.pause();
	}
	
	//gets a (new) <summary> node for saving summarized stats and detailed information of each query
	public XNode getRuleSummary(int queryId){
		XNode ruleSummary=null;
		List<XNode> xi=rulesSummary.getChildren("summary");
		for(XNode xin:xi){
			if(xin.getAttribute("id").equals(String.valueOf(queryId)))ruleSummary=xin;
		}
		if(ruleSummary==null){
			ruleSummary=rulesSummary.createElement("summary");
			ruleSummary.setAttribute("id", String.valueOf(queryId));
			ruleSummary=rulesSummary.appendChild(ruleSummary);
		}
		return ruleSummary;
	}
	
	//shows in asynchronous GUI
	private void showStatus(final XNode tablesSummary,final XNode rulesSummary,final long time){
		Runnable doWorkRunnable = new Runnable() {
    		   public void run() {
    			   showTablesTable(tablesSummary);
    			   showRulesTable(rulesSummary);
    			   showTimerValue(time);
    		   }
    	};
    	SwingUtilities.invokeLater(doWorkRunnable);
	}
	
	public void showStatus(){
        // A missing timer passes -1, which showTimerValue ignores, leaving the label as it was.
        showStatus(tablesSummary,rulesSummary,timer==null ? -1 : timer.getMilliSeconds());
	}

	//tables and rules summary
	public void setTablesSummary(XNode tablesSummary){
		this.tablesSummary=tablesSummary;
	}
	
	public XNode getTablesSummary(){
		return tablesSummary;
	}
	
	//gets a copy of the summary in xml with the details appended, but with empty sql and description texts
	public XNode getRulesSummaryAndDetails(){
		// Works on a clone, so appending details and blanking texts never changes the live
		// rulesSummary.
		XNode all=rulesSummary.cloneNode(); //get a copy of the original
		XIterator xi=new XIterator(all);
		while(xi.hasNext()){
			XNode xn=xi.getNode();
			if(xn.isElement()&&xn.name().equals("summary")){ //we are on a summary, look to the details for it
				String idStr=xn.getAttribute("id");
				// Summaries without an id are kept but get no details.
				if(!idStr.equals("")&&allShrink!=null){
					int id=Integer.parseInt(idStr);
					// Ids are 1-based: id 1 reads allShrink.get(0). Ids above the list size are
					// skipped.
					if(id<=allShrink.size()){
						XNode details=allShrink.get(id-1);
						if(details!=null){
							//copy the <fpcrules> nodes into the summary
							XIterator xi2=new XIterator(details);
							while(xi2.hasNext()){
								// Every fpcrules node found in the details is copied, so a detail
								// holding several gives the summary several.
								if(xi2.getNode().name().equals("fpcrules")){
									XNode xr=xi2.getNode().cloneNode();
									// The clone is imported into the summary's document before it
									// is appended.
									xr=xn.importNode(xr);
									xn.appendChild(xr);
									//remove the info we don't want to save (but nodes are needed)
									XIterator xi3=new XIterator(xr);
									while(xi3.hasNext()){
										XIterator xi4=new XIterator(xi3.getNode());
										while(xi4.hasNext()){
											if(xi4.getNode().name().equals("sql")||xi4.getNode().name().equals("description"))xi4.getNode().setInnerText("");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return all;
	}
	/**
	 * Takes a summary saved by getRulesSummaryAndDetails and moves each summary's fpcrules out
	 * again. The node passed in becomes the live rulesSummary and is changed in place. For a
	 * summary with id 3 and an empty list, allShrink is padded to [null, null, null], and index 2
	 * gets an sqlfpc wrapper around a copy of the fpcrules. The fpc and mutation before/after
	 * lists are not rebuilt.
	 */
	public void setRulesSummaryAndDetails(XNode rulesSummary){
		this.rulesSummary=rulesSummary;
		allShrink=new XNodeList();
		XIterator xi=new XIterator(rulesSummary);
		while(xi.hasNext()){
			XNode xn=xi.getNode();
			if(xn.isElement()&&xn.name().equals("summary")){ //we are on a summary, look to the details for it
				String idStr=xn.getAttribute("id");
				if(!idStr.equals("")&&allShrink!=null){
					int id=Integer.parseInt(idStr);
					while(allShrink.size()<id)allShrink.add((XNode)null); //make sure position exists
					//get details for FPCRules nodes
					XIterator xi2=new XIterator(xn);
					while(xi2.hasNext()){
						if(xi2.getNode().name().equals("fpcrules")){
							//wrap a copy of the <fpcrules> node into a <sqlfpc> node
							XNode xr=rulesSummary.createElement("sqlfpc");
							xr.appendChild(xi2.getNode().cloneNode());
							//assign the details to position of the query id
							allShrink.set((id-1),xr);
							xi2.removeNode(); //removes it in the result and thus avoids duplicates
						}
					}
				}
			}
		}
	}
	
	/**
	 * Columns are redefined after every clear, because clearResultSet drops them along with the
	 * rows. The XML is then loaded and the last row selected.
	 */
	private void showTablesTable(XNode tablesSummary){
		if(tablesSummary!=null)
		{
			w.outTablesTable.clearResultSet();
			w.outTablesTable.getModel().addColumn("name",null,"TOTAL");
			w.outTablesTable.getModel().addColumn("before",0,"int");
			w.outTablesTable.getModel().addColumn("cover",0,"int");
			w.outTablesTable.getModel().addColumn("total",0,"int");
			w.outTablesTable.getModel().addColumn("%",0,"ipercent","total","before");
			w.outTablesTable.setAutoFitColumns(true);
			w.outTablesTable.loadResultSet(tablesSummary);
			w.outTablesTable.selectLastPosition(false, true);
		}
	}
	
	/**
	 * The column set depends on detailed. The plain view keeps the counts, the percentage, qtime,
	 * dtime, sql and error, while detailed adds error counts, extra timings and the mb/ma/fb/fa
	 * coverage groups.
	 */
	private void showRulesTable(XNode rulesSummary){
		if(rulesSummary!=null)
		{
			w.outRulesTable.clearResultSet();
			if(!fpcVersion.equals(""))w.lblFpcVersion.setText("  SQLFpc v"+fpcVersion);
			if(!mutVersion.equals(""))w.lblMutVersion.setText("  SQLMutation v"+mutVersion);
			w.outRulesTable.getModel().addColumn("id",0,"TOTAL");
			w.outRulesTable.getModel().addColumn("cost",0,"int");
			w.outRulesTable.getModel().addColumn("rowsr",0,"int");
			w.outRulesTable.getModel().addColumn("groupsr",0,"int");
			w.outRulesTable.getModel().addColumn("count",0,"int");
			w.outRulesTable.getModel().addColumn("countt",0,"int");
			w.outRulesTable.getModel().addColumn("dead",0,"int");
			w.outRulesTable.getModel().addColumn("deadt",0,"int");
			w.outRulesTable.getModel().addColumn("%",0,"percent","dead","count");
			if(detailed)w.outRulesTable.getModel().addColumn("errorcount",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("otime",0,"int",0.001); //in ms
			if(detailed)w.outRulesTable.getModel().addColumn("ortime",0,"int",0.001); //in ms
			w.outRulesTable.getModel().addColumn("qtime",0,"int",0.001); //in ms
			w.outRulesTable.getModel().addColumn("dtime",0,"int",0.001); //in ms
			if(detailed)w.outRulesTable.getModel().addColumn("vrtime",0,"int",0.001); //in ms
			if(detailed)w.outRulesTable.getModel().addColumn("vptime",0,"int",0.001); //in ms
			w.outRulesTable.getModel().addColumn("sql",null,null);
			w.outRulesTable.getModel().addColumn("error",null,null);
			if(detailed)w.outRulesTable.getModel().addColumn("mbcount",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("mbdead",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("mberror",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("%mb",0,"percent","mbdead","mbcount");
			if(detailed)w.outRulesTable.getModel().addColumn("mberrlist",null,null);
			if(detailed)w.outRulesTable.getModel().addColumn("macount",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("madead",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("maerror",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("%ma",0,"percent","madead","macount");
			if(detailed)w.outRulesTable.getModel().addColumn("maerrlist",null,null);
			if(detailed)w.outRulesTable.getModel().addColumn("mloss",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("mgain",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fbcount",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fbdead",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fberror",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("%fb",0,"percent","fbdead","fbcount");
			if(detailed)w.outRulesTable.getModel().addColumn("fberrlist",null,null);
			if(detailed)w.outRulesTable.getModel().addColumn("facount",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fadead",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("faerror",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("%fa",0,"percent","fadead","facount");
			if(detailed)w.outRulesTable.getModel().addColumn("faerrlist",null,null);
			if(detailed)w.outRulesTable.getModel().addColumn("floss",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fgain",0,"int");
			if(detailed)w.outRulesTable.getModel().addColumn("fnotes",null,null);
			w.outRulesTable.setAutoFitColumns(false);
			w.outRulesTable.loadResultSet(rulesSummary);
			w.outRulesTable.selectLastPosition(false, true);
		}
	}
	
	public void showTimerValue(long time){
		// Integer division truncates to tenths of a second: 12345 ms becomes 123, then 12.3 sec. A
		// negative time leaves the label unchanged.
		if(time>=0)w.lblEvaluationTime.setText("Evaluation Time: "+ ((time/100)/10.0)+" (sec)      ");
	}
	
	//**************************************** EXPORT TO CSV ********************************************
	
	
	//exports current run consolidated results to a csv
	public void exportRunResults(String outFolder){
		StringWriter sw=new StringWriter();
		String line="";
		//read existing (allruns) data and if not append headers
		String contents=Fil.read(w.FILE_ALL_RUN_NAME,false);
		if(contents==null){
			// The header is written only when reading the all-runs file returns null, so later
			// runs append data rows under the first header.
			line+=getRunResultLine(true, false, false, null, false, null);
			sw.append(line);
		}
		else sw.append(contents);
		//write the time
		line=getRunResultLine(false,true,false,  null,  false,null);
		// Each row is preceded by a newline, so the file never ends with one, and the next run's
		// leading newline starts a fresh line.
		sw.append("\n"+line);
		//adds the new tables and rules
		XIterator xi;
		xi=new XIterator(tablesSummary);
		while(xi.hasNext()){
			line=getRunResultLine(false, false, true, xi.getNode(), false,null);
			sw.append("\n"+line);
		}
		xi=new XIterator(rulesSummary);
		while(xi.hasNext()){
			line=getRunResultLine(false, false, false, null,true,xi.getNode());
			sw.append("\n"+line);
		}
		//saves everything into the csv file
		Fil.write(w.FILE_ALL_RUN_NAME, sw.toString());
		
		//if exporting to a folder, saves the tables summary, the rules summary with details and the generated commands
		if(!outFolder.equals("")){
			// With user "u1", all parallel options off and empty limits, the files are named
			// "u1-P-0000-L-0-0-0-0.tables.xml" and so on.
			String namePrefix=w.cp.inUser.getText()+"-"+getOptParametersString();
			if(getTablesSummary()!=null){
				XNode toSave=getTablesSummary().cloneNode();
				Fil.writeUTF8(outFolder+"/"+namePrefix+".tables.xml", toSave.toXmlDocument());
			}
			// The saved detail file has sql and description texts blanked, and
			// setRulesSummaryAndDetails can load it back.
			if(getRulesSummaryAndDetails()!=null){
				XNode toSave=getRulesSummaryAndDetails().cloneNode();
				Fil.writeUTF8(outFolder+"/"+namePrefix+".detail.xml", toSave.toXmlDocument());
			}
			if(!generatedCommands.equals("")) //could be empty
				Fil.write(outFolder+"/"+namePrefix+".commands.txt", generatedCommands);
		}
	}
	
	/**
	 * Exactly one kind of row is meant to be chosen by the flags, tested in the order header,
	 * time, tables, rules. The column order is general, type, results, coverage for every kind, so
	 * data rows line up with the header.
	 */
	private String getRunResultLine(boolean showHeader,boolean showTime,boolean showTables,XNode xTables,boolean showRules,XNode xRules){
		String line="";
		//general fields
		line+=getGeneralResultsSubLine(showHeader);
		//header for type of row
		if(showHeader) line+=","+getAttribute(showHeader, false, null, "type", "");
		else if(showTime) line+=","+getAttribute(showHeader, false, null, "type", "TIME");
		else if(showTables) line+=","+getAttribute(showHeader, false, null, "type", "TABLES");
		else if(showRules) line+=","+getAttribute(showHeader, false, null, "type", "RULES");
		//results fields
		line+=getRunResultsSubLine(showHeader, showTime, showTables, xTables, showRules, xRules);
		//coverage fields
		line+=getCovResultsSubLine(showHeader,showRules,xRules);
		return line;
	}
	
	private String getGeneralResultsSubLine(boolean showHeader){
		// These general columns come first in both CSV files, so each row carries the run's
		// settings and connection fields.
		String line=getAttribute(showHeader, false, null, "dbrunname",w.settings.getString("runname"));
		line+=","+getAttribute(showHeader, false, null, "dbrunseq",w.settings.getString("runseq"));
		//use either user name if not provided, or the sql select query
		if(w.settings.getString("query").equals(""))line+=","+getAttribute(showHeader, false, null, "dbuser",w.cp.inUser.getText());
		else line+=","+getAttribute(showHeader, false, null, "dbuser",w.settings.getString("query"));
		line+=","+getAttribute(showHeader, false, null, "dbcatalog",w.cp.inCatalog.getText());
		line+=","+getAttribute(showHeader, false, null, "dbschema",w.cp.inSchema.getText());
		String opt=getOptParametersString();
		// The original_query mode replaces the option string in the opt column.
		if(w.optShowQueryTime.isSelected()) opt="original_query";
		line+=","+getAttribute(showHeader, false, null, "opt",opt);
		line+=","+getAttribute(showHeader, false, null, "optparquery",String.valueOf(w.optParalellQuery.isSelected()));
		line+=","+getAttribute(showHeader, false, null, "optparfetch",String.valueOf(w.optParalellFetch.isSelected()));
		line+=","+getAttribute(showHeader, false, null, "optpareval",String.valueOf(w.optParalellEvaluation.isSelected()));
		line+=","+getAttribute(showHeader, false, null, "optparunorder",String.valueOf(w.optUnorderedEvaluation.isSelected()));
		line+=","+getAttribute(showHeader, false, null, "optlimrows",w.inLimitRows.getText());
		line+=","+getAttribute(showHeader, false, null, "optlimgroups",w.inLimitGroups.getText());
		line+=","+getAttribute(showHeader, false, null, "optlimgrouprows",w.inLimitGroupRows.getText());
		line+=","+getAttribute(showHeader, false, null, "optlimsubqrows",w.inLimitSubqRows.getText());
		return line;
	}
	/**
	 * With parallel query and fetch selected, the others off, a row limit of 100 and other limits
	 * empty, it gives "P-1100-L-100-0-0-0". Empty limits become "0".
	 */
	private String getOptParametersString(){
		String optPar="P-"+(w.optParalellQuery.isSelected()?"1":"0")+(w.optParalellFetch.isSelected()?"1":"0")+(w.optParalellEvaluation.isSelected()?"1":"0")+(w.optUnorderedEvaluation.isSelected()?"1":"0");
		String optLim="L-"+(w.inLimitRows.getText().equals("")?"0":w.inLimitRows.getText())+"-"
							+(w.inLimitGroups.getText().equals("")?"0":w.inLimitGroups.getText())+"-"
							+(w.inLimitGroupRows.getText().equals("")?"0":w.inLimitGroupRows.getText())+"-"
							+(w.inLimitSubqRows.getText().equals("")?"0":w.inLimitSubqRows.getText());
		return optPar+"-"+optLim;
	}
	/**
	 * Each group passes its own row-kind flag as displayValue, so a TABLES row has empty rule
	 * cells, and the time cell is filled only on the TIME row.
	 */
	private String getRunResultsSubLine(boolean showHeader,boolean showTime,boolean showTables,XNode xTables,boolean showRules,XNode xRules){
		String line="";
		//time fields
		line+=","+getAttribute(showHeader, showTime, null, "time","");
		//tables fields
		line+=","+getAttribute(showHeader, showTables, xTables, "name","");
		line+=","+getAttribute(showHeader, showTables, xTables, "before","");
		line+=","+getAttribute(showHeader, showTables, xTables, "cover","");
		line+=","+getAttribute(showHeader, showTables, xTables, "total","");
		//rules fields
		line+=","+getAttribute(showHeader, showRules, xRules, "id","");
		line+=","+getAttribute(showHeader, showRules, xRules, "cost","");
		line+=","+getAttribute(showHeader, showRules, xRules, "rowsr","");
		line+=","+getAttribute(showHeader, showRules, xRules, "groupsr","");
		line+=","+getAttribute(showHeader, showRules, xRules, "count","");
		line+=","+getAttribute(showHeader, showRules, xRules, "countt","");
		line+=","+getAttribute(showHeader, showRules, xRules, "dead","");
		line+=","+getAttribute(showHeader, showRules, xRules, "deadt","");
		line+=","+getAttribute(showHeader, showRules, xRules, "errorcount","");
		line+=","+getAttribute(showHeader, showRules, xRules, "otime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "ortime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "qtime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "dtime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "vrtime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "vptime","");
		line+=","+getAttribute(showHeader, showRules, xRules, "sql","");
		line+=","+getAttribute(showHeader, showRules, xRules, "error","");
		return line;
	}
	/**
	 * These fields are the mb, ma, fb and fa count, dead, error and errlist groups, then mloss,
	 * mgain, floss, gain and notes, in the same order as the header.
	 */
	private String getCovResultsSubLine(boolean showHeader,boolean showRules,XNode xRules){
		String line="";
		line+=","+getAttribute(showHeader, showRules, xRules, "mbcount","");
		line+=","+getAttribute(showHeader, showRules, xRules, "mbdead","");
		line+=","+getAttribute(showHeader, showRules, xRules, "mberror","");
		line+=","+getAttribute(showHeader, showRules, xRules, "mberrlist","");
		line+=","+getAttribute(showHeader, showRules, xRules, "macount","");
		line+=","+getAttribute(showHeader, showRules, xRules, "madead","");
		line+=","+getAttribute(showHeader, showRules, xRules, "maerror","");
		line+=","+getAttribute(showHeader, showRules, xRules, "maerrlist","");
		line+=","+getAttribute(showHeader, showRules, xRules, "mloss","");
		line+=","+getAttribute(showHeader, showRules, xRules, "mgain","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fbcount","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fbdead","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fberror","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fberrlist","");
		line+=","+getAttribute(showHeader, showRules, xRules, "facount","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fadead","");
		line+=","+getAttribute(showHeader, showRules, xRules, "faerror","");
		line+=","+getAttribute(showHeader, showRules, xRules, "faerrlist","");
		line+=","+getAttribute(showHeader, showRules, xRules, "floss","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fgain","");
		line+=","+getAttribute(showHeader, showRules, xRules, "fnotes","");

		return line;
	}
	
	
	//**************************************** EXPORT COV DETAILS TO CSV ********************************************
	//exports results of fpc and mutation before and after for all rules (in current run)
	public void exportCovResults(boolean exportFpc, boolean exportMutation){
		StringWriter sw=new StringWriter();
		String line="";
		//read existing (all) data and if not append headers
		String contents=Fil.read(w.FILE_ALL_COV_NAME,false);
		if(contents==null){
			line+=getCovResultLine(true, "type", "id", "rid", null,null);
			sw.append(line);
		}
		else sw.append(contents);
		
		//check there is something to export: all lists of rules should be non-null and matching size
		if(allFpcBefore==null)return; //nothing to export
		if(allFpcAfter==null)return; //nothing to export
		if(allFpcBefore.size()==0)return;
		if(allFpcAfter.size()==0)return;
		if(allFpcBefore.size()!=allFpcAfter.size())throw new In2testException("QAShrink.StatusDisplay","Lists of rules have different sizes");
		
		//one line per each rule result of each query
		int queryIndex=0;
		// queryIndex counts the nodes yielded from rulesSummary, and each count is used directly
		// as the list index.
		XIterator xi=new XIterator(rulesSummary);
		while(xi.hasNext()){
			//add new fpc result lines (a query left out by the debug query has no results)
			if(exportFpc&&allFpcBefore.size()!=0&&allFpcAfter.size()!=0&&allFpcBefore.size()==allFpcAfter.size()
					&&allFpcBefore.get(queryIndex)!=null&&allFpcAfter.get(queryIndex)!=null){ 
				List beforeXResults=(new SQLRunner(allFpcBefore.get(queryIndex))).getAllRuleResults();
				List afterXResults=(new SQLRunner(allFpcAfter.get(queryIndex))).getAllRuleResults();
				// Rules are paired by position; when the before and after rule counts differ, that
				// query writes no fpc rows. The rid cell is the 1-based rule position.
				if(beforeXResults.size()==afterXResults.size()){
					for(int i=0;i<beforeXResults.size();i++){
						//then add line
						 line=getCovResultLine(false, "fpc", String.valueOf(queryIndex+1), String.valueOf(i+1), (SQLRunnerBase.RuleResult)beforeXResults.get(i), (SQLRunnerBase.RuleResult)afterXResults.get(i));
					sw.append("\n"+line);
					}
				}
			}
			//add new mutation result lines
			if(exportMutation&&allMutBefore.size()!=0&&allMutAfter.size()!=0&&allMutBefore.size()==allMutAfter.size()
					&&allMutBefore.get(queryIndex)!=null&&allMutAfter.get(queryIndex)!=null){  //uses the same index as fpc
				List beforeXResults=(new SQLRunner(allMutBefore.get(queryIndex))).getAllRuleResults();
				List afterXResults=(new SQLRunner(allMutAfter.get(queryIndex))).getAllRuleResults();
				if(beforeXResults.size()==afterXResults.size()){
					for(int i=0;i<beforeXResults.size();i++){
						 line=getCovResultLine(false, "mut", String.valueOf(queryIndex+1), String.valueOf(i+1), (SQLRunnerBase.RuleResult)beforeXResults.get(i), (SQLRunnerBase.RuleResult)afterXResults.get(i));
						 sw.append("\n"+line);
					}
				}
			}
			queryIndex++;
		}
		//saves everything into the coverage csv file
		Fil.write(w.FILE_ALL_COV_NAME, sw.toString());
	}
	
	/**
	 * Both before and after must be present for the loss and gain cells. For example,
	 * before.dead=1 and after.dead=0 gives loss 1 and gain 0, while 0 and 1 gives loss 0 and gain
	 * 1. Only dead values of 0 and 1 match a branch; other values append neither cell.
	 */
	private String getCovResultLine(boolean showHeader,String covType,String queryIndex,String ruleIndex,SQLRunnerBase.RuleResult before,SQLRunnerBase.RuleResult after){
		//general fields
		String line=getGeneralResultsSubLine(showHeader);
		//identifier fields type (fpc/mut), id (which query is) and rid (which rule)
		line+=","+getAttribute(showHeader, false,null, "type",covType);
		line+=","+getAttribute(showHeader, false,null, "id",queryIndex); //this is the query identifier
		line+=","+getAttribute(showHeader, false,null, "rid",ruleIndex); //this is the rule identifier
		//results for before and after
		if(showHeader){
			line+=",bcount,bdead,berror,acount,adead,aerror,loss,gain";
		}
		else {
			// A missing result still writes three empty cells, so the after and loss/gain columns
			// keep their places.
			if(before!=null)line+=","+String.valueOf(before.count)+","+String.valueOf(before.dead)+","+String.valueOf(before.errorCount);
			else line+=",,,";
			if(after!=null)line+=","+String.valueOf(after.count)+","+String.valueOf(after.dead)+","+String.valueOf(after.errorCount);
			else line+=",,,";
			//and finally compute a loss and gain indicator
			if(before!=null&&after!=null){
				if(before.dead==0&&after.dead==0)line+=",0,0";
				else if(before.dead==1&&after.dead==0)line+=",1,0";
				else if(before.dead==0&&after.dead==1)line+=",0,1";
				else if(before.dead==1&&after.dead==1)line+=",0,0";
			}
			else line+=",,";
		}
		return line;
	}
	
	/**
	 * The precedence is: header returns the name, a non-empty value wins over the node,
	 * displayValue reads the node or timer, and otherwise the cell is empty. An empty value
	 * therefore falls through to the node. For example, the text a,"b" becomes "a,""b""", with
	 * quotes doubled and the whole text wrapped in quotes.
	 */
	private String getAttribute(boolean displayHeader,boolean displayValue,XNode node,String name,String value){
		if(displayHeader)return name;
		//a value provided as argument is used instead of the node
		if(!value.equals(""))return value;
		//otherwise get the attribute or child element from the node (time is taken from the timer)
		if(displayValue){
			// Reads the timer without checking it, so it needs resetTimer to have run first.
			if(name.equals("time"))return String.valueOf(timer.getMilliSeconds());
			else {
				// sql, error and *errlist are child elements; text with commas, quotes or new lines is quoted
				String text=node.getElementAtribute(name);
				// (?s) lets the dot match line breaks, so multi-line text containing a comma or
				// quote is still quoted.
				return text.matches("(?s).*[,\"\n\r].*") ? "\""+text.replace("\"", "\"\"")+"\"" : text;
			}
		}
		return "";
	}
}
