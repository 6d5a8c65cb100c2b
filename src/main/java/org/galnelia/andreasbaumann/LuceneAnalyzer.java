package org.galnelia.andreasbaumann;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrConfig;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.SolrIndexSearcher;
import org.xml.sax.SAXException;

/**
 * This class implements the program with the same name.
 *
 */
public class LuceneAnalyzer {
	
	// Name of the program, used in the help text
	private static final String programName = "lucenanalyzer";
	
	// Version number
	private static final String versionString = "0.0.4";
	
	// To suppress the automatic installing of a ConsoleHandler
	// in logging and to switch off all logging output of the root logger
	static {		
		// Solr and Lucene classes log through java.util.logging. Removing all handlers and turning
		// the root logger off keeps the report on stdout free of their messages.
		LogManager.getLogManager().reset();
		Logger globalLogger = Logger.getLogger("");
		globalLogger.setLevel(Level.OFF);
	}
	
	// lits of every help string for each option, necessary for the usage text
	private static List optionHelpStrings = new ArrayList();
	
	/**
	 * Print global Lucene information, like number of documents,
	 * number of tokens and features etc.
	 * 
	 * @param indexReader lucene reader object
	 * @param header may be true or false and specifies if a header is
	 *               printed out
	 * @param isSolr true if the index is a Solr index
	 * @param solrSearch the {@link SolrIndexSearcher}, not null if
	 *                   {@link isSolr} is true
	 * @throws IOException if somehting goes completly wrong
	 */
	private static void printGlobalInfo(IndexReader indexReader, boolean header,
			boolean isSolr, SolrIndexSearcher solrSearch)
		throws IOException {
		if (header) {
			System.out.println("Global Information:");
			System.out.println("===================");
		}
		
		System.out.println("\tnumber of documents: " + indexReader.numDocs());
		
		int nofFeatures = 0;
		int nofTokens = 0;
		TermEnum terms = indexReader.terms();
		while (terms.next()) {
			int df = terms.docFreq();
			nofFeatures++;
			// This adds document frequencies, so it counts (term, document) pairs, not every
			// occurrence of a term within a document.
			nofTokens += df;
		}
		terms.close();
		System.out.println("\ttotal number of features: " + nofFeatures);
		System.out.println("\ttotal number of tokens: " + nofTokens);
		
		System.out.println("\tversion: " + indexReader.getVersion());
		System.out.println("\tstill current: " + indexReader.isCurrent());
		// maxDoc is one more than the largest document number. Unlike numDocs, it still counts
		// deleted documents, so the two differ when hasDeletions is true.
		System.out.println("\tmaximal document number: " + indexReader.maxDoc());
		System.out.println("\thas deletions: " + indexReader.hasDeletions());
		if (isSolr) {
			System.out.println("\tSolr version: " + solrSearch.getVersion());
		}
		System.out.println("");
	}
	
	/**
	 * Print a list of all field names of the Lucene index for a given
	 * field option.
	 * 
	 * @param indexReader lucene reader object
	 * @param fieldOption one of the FieldOption enums
	 */
	private static void printFieldInfoPerFieldOption(IndexReader indexReader,
			IndexReader.FieldOption fieldOption) {
		System.out.println("Fields of type '" + fieldOption + "':");
		Collection fields = indexReader.getFieldNames(fieldOption);
		Iterator fieldIterator = fields.iterator();
		while (fieldIterator.hasNext() ) {
			String field = (String)fieldIterator.next();
			// Null or empty field names are skipped, so only real field names are listed.
			if (field != null && !field.equals("")) {
				System.out.println("\t" + field);
			}
		}
	}
	
	/**
	 * Loops over all the possible field option enums and prints
	 * the corresponding field names for every option.
	 * 
	 * @param indexReader lucene reader object
	 * @param header may be true or false and specifies if a header is
	 *               printed out
	 * @param isSolr true if the index is a Solr index
	 * @param solrSearch the {@link SolrIndexSearcher}, not null if
	 *                   {@link isSolr} is true 
	 * @throws IOException if somehting goes completly wrong                  
	 */
	private static void printFieldInfo(IndexReader indexReader, boolean header,
			boolean isSolr, SolrIndexSearcher solrSearch)
		throws IOException {
		if (header) {
			System.out.println("Field Information:");
			System.out.println("==================");
		}
		
		// One field can be listed under several options. ALL lists every field once.
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.ALL);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.INDEXED);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.INDEXED_NO_TERMVECTOR);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.INDEXED_WITH_TERMVECTOR);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.OMIT_POSITIONS);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.OMIT_TERM_FREQ_AND_POSITIONS);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.STORES_PAYLOADS);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.TERMVECTOR);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.TERMVECTOR_WITH_OFFSET);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.TERMVECTOR_WITH_POSITION);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.TERMVECTOR_WITH_POSITION_OFFSET);
		printFieldInfoPerFieldOption(indexReader, IndexReader.FieldOption.UNINDEXED);
		
		System.out.println("");
	}
	
	/** 
	 * For every term in the index print:
	 * <ul>
	 * <li>field name</li>
	 * <li>term text</li>
	 * <li>document frequency of this term</li>
	 * <li>optionally: every document id, where this term occurs</li
	 * <li>optionally: every document id plus every position in each document,
	 *     where this term occurs. </li>
	 * </ul>
	 * 
	 * @param indexReader lucene reader object
	 * @param header may be true or false and specifies if a header is
	 *               printed out
	 * @param isSolr true if the index is a Solr index
	 * @param solrSearch the {@link SolrIndexSearcher}, not null if
	 *                   {@link isSolr} is true 
	 * @param printDocuments if true and {@param printPositions} is false
	 *                       print for every term all the documents ids where
	 *                       it occurs
	 * @param printPositions if true than print for evert term every
	 *                       document id plus all the corresponding
	 *                       term positions
	 * @throws IOException if somehting goes completly wrong 
	 */
	private static void printTerms(IndexReader indexReader, boolean header,
			boolean isSolr, SolrIndexSearcher solrSearch, boolean printDocuments,
			boolean printPositions)
		throws IOException {
		if (header) {
			System.out.println("Terms:");
			System.out.println("======");
		}
		
		TermEnum terms = indexReader.terms();
		while (terms.next()) {
			Term t = terms.term();
			int df = terms.docFreq();
			String field = t.field();
			String text = t.text();
			// Solr field types may store terms in an internal indexed form. indexedToReadable
			// turns them back into the text a user sees. solrSearch is non-null here because main
			// either builds it or exits when isSolr is set.
			if (isSolr) {
				IndexSchema schema = solrSearch.getSchema();
				SchemaField schemaField = schema.getField(field);
				FieldType fieldType = schemaField.getType();
				text = fieldType.indexedToReadable(text);
			}

			// The document frequency is printed only when no per-document list follows, so each
			// line has a fixed number of tab-separated columns.
			if (!printDocuments && !printPositions) {
				System.out.print(field + "\t" + text + "\t" + df);	
			} else {
				System.out.print(field + "\t" + text);
			}
				
			if (printDocuments) {
				// if we should print the list of documents where this term occurs
				TermDocs termDocs = indexReader.termDocs(t);
				// The first document id gets a tab and later ones a comma. For example,
				// "body\tfoo\t3,7" for documents, or "body\tfoo\t3[1],7[0,5]" for positions.
				boolean posZero = true;
				while (termDocs.next()) {
					if (posZero) {
						System.out.print("\t" + termDocs.doc());
						posZero = false;
					} else {
						System.out.print("," + termDocs.doc());
					}
				}
				termDocs.close();
			} else if (printPositions) {
				// if we should also print the positions of a term inside a document
				TermPositions termPositions = indexReader.termPositions(t);
				boolean posZero = true;
				while (termPositions.next() ) {
					// we use the \t as a separator a priori and change it to a: , if we have more than one doc id
					if (posZero) {
						System.out.print("\t" + termPositions.doc());
						posZero = false;
					} else {
						System.out.print("," + termPositions.doc());
					}
					
					// we print out the list of positions within a document
					for (int i = 0; i < termPositions.freq(); i++) {
						int position = termPositions.nextPosition();
						if (i == 0) {
							System.out.print("[");
						}
						System.out.print(position);
						if (i < termPositions.freq() - 1) {
							System.out.print(",");
						}
						if (i == termPositions.freq() - 1) {
							System.out.print("]");
						}
					}
				}
				termPositions.close();
			}
			System.out.println("");
		}
		terms.close();

		System.out.println("");
	}
	
	/**
	 * add an option and the corresponding help string to a global stack
	 * 
	 * @param option option to add
	 * @param helpString corresponding help string for the option
	 * @return the same option
	 */
	private static CmdLineParser.Option addHelp(CmdLineParser.Option option,
			String helpString) {		
		// Options defined with only a long form, like --version, have no short form.
		if (option.shortForm() != null) {
			optionHelpStrings.add(" -" + option.shortForm() + "/--" + option.longForm() + ": " + helpString);
		} else {
			optionHelpStrings.add(" --" + option.longForm() + ": " + helpString);
		}
		return option;
	}
	
	/**
	 * print the usage text
	 */
	private static void printUsage() {
		// Usage goes to stderr, so it is not mixed into the report on stdout.
		System.err.println("Usage: " + programName + " [options] <lucene index dir>\n");
		Iterator i = optionHelpStrings.iterator();
		while (i.hasNext()) {
			System.err.println(i.next());
		}
	}
	
	/**
	 * print version information
	 */
	private static void printVersion() {
		System.out.println(
			new StringBuilder()
				.append("Version ")
				.append(LuceneAnalyzer.class.getName())
				.append(" ")
				.append(versionString)
				.toString()); 	
	}
	
	/**
	 * Main program
	 *  
	 * @param args command line arguments
	 */
	public static void main(String[] args) throws IOException {
		CmdLineParser parser = new CmdLineParser();
		 
		// define all the possible command line options	
		CmdLineParser.Option verbose = addHelp(parser.addBooleanOption('v', "verbose"), "print extra verbosity information");
		CmdLineParser.Option help = addHelp(parser.addBooleanOption('h', "help"), "print this help message");
		CmdLineParser.Option version = addHelp(parser.addBooleanOption("version"), "print version information");
		CmdLineParser.Option globals = addHelp(parser.addBooleanOption('g', "globals"), "print global statistics");
		CmdLineParser.Option fields = addHelp(parser.addBooleanOption('f', "fields"), "print field information");
		CmdLineParser.Option terms = addHelp(parser.addBooleanOption('t', "terms"), "print statistics per term");
		CmdLineParser.Option headers = addHelp(parser.addBooleanOption('H', "headers"), "print headers for sections");
		CmdLineParser.Option solr = addHelp(parser.addBooleanOption('s', "solr"), "treat index as a Solr index, indexDir is the Solr base dir");
		
		// parse command line, exit if we have an error
		try {
			// A parse error prints the message and usage, then exits with status 1 before any
			// index is opened.
			parser.parse(args);
		} catch (CmdLineParser.OptionException e) {
			System.err.println(e.getMessage());
			printUsage();
			System.exit(1);
	    }
		
		// print the usage text if asked to do so
		if ((Boolean)parser.getOptionValue(help, Boolean.FALSE)) {
			printUsage();
			System.exit(0);
		}
		
		// print the version text if asked to do so
		if ((Boolean)parser.getOptionValue(version, Boolean.FALSE)) {
			printVersion();
			System.exit(0);
		}
		
		// count how often we have the verbose option; verbosity is
		// normally between 0 and 2; it can be higher though
		int verbosity = 0;
		// Each call to getOptionValue(verbose) takes one stored occurrence off the parser and
		// returns null once none are left, so this loop counts repeated flags: "-v -v" gives 2,
		// and no flag gives 0.
		while (true) {
			Boolean verboseValue = (Boolean)parser.getOptionValue(verbose);
			if (verboseValue != null) {
				verbosity++;
			} else {
				break;
			}
		}
		
		// shall we print headers between the three sections
		boolean printHeaders = false;
		if ((Boolean)parser.getOptionValue(headers, Boolean.FALSE)) {
			printHeaders = true;
		}
		
		// if this a Solr index?
		boolean isSolr = false;
		if ((Boolean)parser.getOptionValue(solr, Boolean.FALSE)) {
			isSolr = true;
		}
		
		// get the remaining command line arguments, there should be just
		// one argument left, the lucene index directory
		String[] otherArgs = parser.getRemainingArgs();
		// Exactly one remaining argument is required. Zero or several both end with status 1.
		if (otherArgs.length != 1) {
			System.err.println("Missing a lucene index directory as first argument");
			printUsage();
			System.exit(1);
		}
		
		// this is the index dir or the solr home dir
		String basePath = otherArgs[0];
		
		// and this is the real path to the index i.e.: in a solr
		// base dir everything is below "data/index"
		String indexPath = otherArgs[0];
		if (isSolr) {
			// A Solr base dir keeps its Lucene index below data/index. The schema is read from
			// conf/schema.xml below the same base dir.
			indexPath += "/data/index";
		}
		
		// check first if the lucene index directory exists
		File indexDir = new File(indexPath);
		
		// Without these checks, a wrong path would fail later inside the index open call, not with
		// this plain message.
		if (!indexDir.exists()) {
			System.err.println(indexPath + " doesn't exist");
			System.exit(1);
		}
		
		if (!indexDir.isDirectory()) {
			System.err.println(indexPath + " is not a directory");
			System.exit(1);
		}
		
		SolrIndexSearcher solrSearcher = null;		
		// The reader and the Solr searcher both use the same directory, so terms read here match
		// what the searcher sees.
		Directory luceneDir = new SimpleFSDirectory(indexDir);
		IndexReader indexReader = IndexReader.open(luceneDir);
		if (isSolr) {
			SolrConfig solrConfig;
			CoreContainer cores;

			try {
				// Initialize the basic Solr setup
				// (set the home dir for Solr, get the right configuration
				// etc.)
				Properties p = System.getProperties();
		        // This is set before any Solr object is built, so they resolve their home dir and
		        // config files from basePath.
		        p.setProperty("solr.solr.home", basePath);
				cores = new CoreContainer(new SolrResourceLoader(basePath));
				solrConfig = new SolrConfig(basePath, "solrconfig.xml", null);				
				CoreDescriptor dcore = 
					new CoreDescriptor(cores, "",
							solrConfig.getResourceLoader().getInstanceDir());
				IndexSchema solrSchema =
					new IndexSchema(solrConfig, basePath + "/conf/schema.xml", null);
				SolrCore solrCore = new SolrCore(basePath + "/data", solrSchema);
				solrSearcher = 
					new SolrIndexSearcher(solrCore, solrSchema, "test", luceneDir, true, false);
			} catch (ParserConfigurationException e) {
				System.err.println("Illegal Solr configuration: " + e);
				System.exit(1);
			} catch (SAXException e) {
				System.err.println("Illegal Solr configuration: " + e);
				System.exit(1);
			}		
		}
		
		// print the global statistics and information about the Lucene index
		if ((Boolean)parser.getOptionValue(globals, Boolean.FALSE)) {
			printGlobalInfo(indexReader, printHeaders, isSolr, solrSearcher);
		}
		
		// print information over all fields
		if ((Boolean)parser.getOptionValue(fields, Boolean.FALSE)) {
			printFieldInfo(indexReader, printHeaders, isSolr, solrSearcher);
		}
		
		// print the terms of all fields
		if ((Boolean)parser.getOptionValue(terms, Boolean.FALSE)) {
			// Verbosity picks the term detail: 1 lists document ids, 2 or more lists ids with
			// positions. printDocuments is false whenever printPositions is true, so the two never
			// clash.
			printTerms(indexReader, printHeaders, isSolr, solrSearcher,
					(verbosity == 1)?true:false,
					(verbosity >= 2)?true:false);
		}
				
		indexReader.close();
		
		// This ends the JVM even if threads started during the Solr setup are still running.
		System.exit(0);
	}
}
