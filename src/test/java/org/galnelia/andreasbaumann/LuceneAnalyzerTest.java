/*
 * Tests a command-line Lucene index analyzer by building two small indexes once, then running the
 * program with various options and comparing one string per run against fixed text. makeIndexes
 * must finish first, because it fills the static index and solrHome paths that every index test
 * passes. run joins the exit status, stdout, the STDERR marker and stderr into that string, so one
 * assertEquals checks all three.
 */
package org.galnelia.andreasbaumann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program in a child JVM, as a user does, since main ends every
 * path with System.exit.
 */
public class LuceneAnalyzerTest {

	/**
	 * Created before makeIndexes and deleted after the last test, so both indexes and every output
	 * file from run live only for this class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String index;
	private static String solrHome;

	private static final String USAGE = "Usage: lucenanalyzer [options] <lucene index dir>\n\n"
			+ " -v/--verbose: print extra verbosity information\n"
			+ " -h/--help: print this help message\n"
			+ " --version: print version information\n"
			+ " -g/--globals: print global statistics\n"
			+ " -f/--fields: print field information\n"
			+ " -t/--terms: print statistics per term\n"
			+ " -H/--headers: print headers for sections\n"
			+ " -s/--solr: treat index as a Solr index, indexDir is the Solr base dir\n";

	/**
	 * Worked numbers: three documents are added and one is deleted, giving 2 documents and a
	 * maximal document number of 3. The 6 features are the six terms in TERMS, and the 7 tokens
	 * equal the sum of their document counts, 1+1+1+2+1+1.
	 */
	private static final String GLOBALS = "\tnumber of documents: 2\n"
			+ "\ttotal number of features: 6\n"
			+ "\ttotal number of tokens: 7\n"
			+ "\tversion: N\n"
			+ "\tstill current: true\n"
			+ "\tmaximal document number: 3\n"
			+ "\thas deletions: true\n\n";

	/**
	 * note is stored but not indexed, so it is UNINDEXED. id is indexed without a term vector, and
	 * title has a positions-and-offsets term vector.
	 */
	private static final String FIELDS = "Fields of type 'ALL':\n\tnote\n\tid\n\ttitle\n"
			+ "Fields of type 'INDEXED':\n\tid\n\ttitle\n"
			+ "Fields of type 'INDEXED_NO_TERMVECTOR':\n\tid\n"
			+ "Fields of type 'INDEXED_WITH_TERMVECTOR':\n\ttitle\n"
			+ "Fields of type 'OMIT_POSITIONS':\n"
			+ "Fields of type 'OMIT_TERM_FREQ_AND_POSITIONS':\n"
			+ "Fields of type 'STORES_PAYLOADS':\n"
			+ "Fields of type 'TERMVECTOR':\n"
			+ "Fields of type 'TERMVECTOR_WITH_OFFSET':\n"
			+ "Fields of type 'TERMVECTOR_WITH_POSITION':\n"
			+ "Fields of type 'TERMVECTOR_WITH_POSITION_OFFSET':\n\ttitle\n"
			+ "Fields of type 'UNINDEXED':\n\tnote\n\n";

	/**
	 * Each line holds field, term and document count. bar is in documents 0 and 1, giving 2. foo
	 * occurs twice in document 0 but counts 1.
	 */
	private static final String TERMS = "id\t0\t1\nid\t1\t1\nid\t2\t1\n"
			+ "title\tbar\t2\ntitle\tfoo\t1\ntitle\tgone\t1\n\n";

	/**
	 * Marks where stdout ends and stderr begins in the result of run.
	 */
	private static final String STDERR = "--- stderr\n";

	@BeforeClass
	public static void makeIndexes() throws IOException {
		// a plain Lucene index: "foo" twice in document 0, a stored-only
		// field, and document 2 deleted
		File indexDir = tmp.newFolder("index");
		index = indexDir.getPath();
		IndexWriter writer = newWriter(indexDir);
		String[] titles = { "foo bar foo", "bar", "gone" };
		for (int i = 0; i < titles.length; i++) {
			Document doc = new Document();
			// NOT_ANALYZED keeps each id as one exact term, so deleteDocuments below matches the
			// term "2".
			doc.add(new Field("id", "" + i, Field.Store.YES, Field.Index.NOT_ANALYZED));
			// WhitespaceAnalyzer splits "foo bar foo" into foo at positions 0 and 2 and bar at 1,
			// which the -v -v output prints as 0[0,2] and 0[1].
			doc.add(new Field("title", titles[i], Field.Store.NO, Field.Index.ANALYZED,
					Field.TermVector.WITH_POSITIONS_OFFSETS));
			doc.add(new Field("note", "kept", Field.Store.YES, Field.Index.NO));
			writer.addDocument(doc);
		}
		writer.deleteDocuments(new Term("id", "2"));
		writer.close();

		// a Solr base dir: conf from the test resources, data/index with the
		// int field prefix coded as Solr indexes it
		File home = tmp.newFolder("solr");
		solrHome = home.getPath();
		new File(home, "conf").mkdir();
		for (String name : new String[] { "solrconfig.xml", "schema.xml" }) {
			InputStream in = LuceneAnalyzerTest.class.getResourceAsStream("/solr/conf/" + name);
			Files.copy(in, new File(home, "conf/" + name).toPath());
			in.close();
		}
		// The -s option looks for the index under data/index of the base dir, as the last check in
		// errorsEndWithStatusOne shows.
		writer = newWriter(new File(home, "data/index"));
		Document doc = new Document();
		doc.add(new Field("id", "a", Field.Store.YES, Field.Index.NOT_ANALYZED));
		// The term is written in prefix-coded form, yet solrTermsAreReadable expects it printed as
		// 42.
		doc.add(new Field("count", NumericUtils.intToPrefixCoded(42), Field.Store.NO, Field.Index.NOT_ANALYZED));
		doc.add(new Field("body", "hello", Field.Store.NO, Field.Index.ANALYZED));
		writer.addDocument(doc);
		writer.close();
	}

	private static IndexWriter newWriter(File dir) throws IOException {
		return new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig(Version.LUCENE_35,
				new WhitespaceAnalyzer(Version.LUCENE_35)));
	}

	/** exit status, stdout and stderr of one run of the program */
	private static String run(String... args) throws Exception {
		// Fresh files per call keep the output of separate runs apart.
		File out = tmp.newFile();
		File err = tmp.newFile();
		// Uses the java binary of the running JRE and the test class path, so the child loads the
		// same classes.
		List command = new ArrayList(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				LuceneAnalyzer.class.getName()));
		command.addAll(Arrays.asList(args));
		// Output goes to files rather than pipes, so the child can never block on a full pipe
		// buffer. waitFor returns its exit status.
		int status = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
		// the index version is a time stamp
		return (status + "\n" + read(out) + STDERR + read(err)).replaceAll("\tversion: \\d+\n", "\tversion: N\n");
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		// Help output goes to stderr even though the status is 0.
		assertEquals("0\n" + STDERR + USAGE, run("-h"));
	}

	@Test
	public void versionPrintsVersionLine() throws Exception {
		assertEquals("0\nVersion org.galnelia.andreasbaumann.LuceneAnalyzer 0.0.4\n" + STDERR, run("--version"));
	}

	@Test
	public void globalsCountsDocumentsFeaturesAndTokens() throws Exception {
		assertEquals("0\n" + GLOBALS + STDERR, run("-g", index));
	}

	@Test
	public void fieldsListsEachFieldUnderItsOptions() throws Exception {
		assertEquals("0\n" + FIELDS + STDERR, run("-f", index));
	}

	@Test
	public void termsWithDocumentsAndPositions() throws Exception {
		assertEquals("0\n" + TERMS + STDERR, run("-t", index));
		// the deleted document 2 keeps its terms but has no ids
		assertEquals("0\nid\t0\t0\nid\t1\t1\nid\t2\ntitle\tbar\t0,1\ntitle\tfoo\t0\ntitle\tgone\n\n" + STDERR,
				run("-t", "-v", index));
		assertEquals("0\nid\t0\t0[0]\nid\t1\t1[0]\nid\t2\ntitle\tbar\t0[1],1[0]\ntitle\tfoo\t0[0,2]\ntitle\tgone\n\n"
				+ STDERR, run("-t", "-v", "-v", index));
	}

	@Test
	public void headersGoOverEachSection() throws Exception {
		// Each header comes before its section, and the sections keep the order globals, fields,
		// terms.
		assertEquals("0\nGlobal Information:\n===================\n" + GLOBALS
				+ "Field Information:\n==================\n" + FIELDS
				+ "Terms:\n======\n" + TERMS + STDERR, run("-H", "-g", "-f", "-t", index));
	}

	@Test
	public void solrTermsAreReadable() throws Exception {
		// Three features, one for each of the terms hello, 42 and a. A Solr version line follows
		// the global statistics.
		assertEquals("0\n\tnumber of documents: 1\n\ttotal number of features: 3\n\ttotal number of tokens: 3\n"
				+ "\tversion: N\n\tstill current: true\n\tmaximal document number: 1\n\thas deletions: false\n"
				+ "\tSolr version: 1.0\n\n"
				+ "body\thello\t1\ncount\t42\t1\nid\ta\t1\n\n" + STDERR, run("-g", "-t", "-s", solrHome));
		// the Solr core reads data/index and writes no index of its own into the base dir
		assertFalse(new File(solrHome, "index").exists());
	}

	@Test
	public void errorsEndWithStatusOne() throws Exception {
		// An error message and the usage text go to stderr, and the status is 1.
		assertEquals("1\n" + STDERR + "Unknown option '-x'\n" + USAGE, run("-x", index));
		String missing = "1\n" + STDERR + "Missing a lucene index directory as first argument\n" + USAGE;
		assertEquals(missing, run("-g"));
		// A second directory argument gives the same message as none.
		assertEquals(missing, run("-g", index, index));
		File nowhere = new File(tmp.getRoot(), "nowhere");
		assertEquals("1\n" + STDERR + nowhere + " doesn't exist\n", run(nowhere.getPath()));
		File file = tmp.newFile("file");
		assertEquals("1\n" + STDERR + file + " is not a directory\n", run(file.getPath()));
		// With -s the path is taken as a Solr base dir, so data/index is looked up under it.
		assertEquals("1\n" + STDERR + index + "/data/index doesn't exist\n", run("-s", index));
	}
}
