/*
 * These tests check the two sharedlet managers without a server. DefaultSharedletManager loads
 * sharedlet info classes from jars in a repository directory, and AppletSharedletManager loads
 * them from a comma-separated class list. The jar helper builds those jars from this test's own
 * compiled class bytes and an optional manifest. The nested classes supply infos, views and logics
 * whose class names pair up, such as NoteViewInfo with NoteView and ALogicInfo with ALogic. A
 * Ghost info and a Memo info have no matching class. Each start installs a new GND_InitialContext.
 * Logic shutdowns are recorded in the static shut list.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.Assert.*;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.sharedlet.appletframework.AppletSharedletManager;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.util.misc.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sharedlet managers without a server: the classes below follow the "Info" naming rule.
 */
public class SharedletManagerTest {
	/**
	 * MIME types of the three test sharedlets; CopyInfo reuses NOTE.
	 */
	static final String NOTE = "application/x-note", MEMO = "application/x-memo", ECHO = "application/x-echo";
	/**
	 * Each logic's shutdown adds it here. The list is static because the manager, not the test,
	 * creates the logic instances.
	 */
	static List<SharedletSessionLogic> shut = new Vector<>();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// manager shutdown
	@Test
	public void shutdownShutsEveryLogicDownOnlyWhenAsked() throws Exception {
		File repo = tmp.newFolder();
		// Both infos are marked Sharedlet in the manifest, so both sharedlets load.
		jar(repo, "a.jar", entries(NoteInfo.class, MemoInfo.class), NoteInfo.class, MemoInfo.class);
		// The constructor flag is tried both ways; each pass clears the shutdown record and loads
		// into a new context.
		for (boolean onExit : new boolean[] {false, true}) {
			shut.clear();
			SharedletManager m = load(new DefaultSharedletManager(onExit), repo);
			m.shutdown();
			Vector logics = new Vector();
			for (Object info : m.getSharedletInfos())
				logics.addAll(m.getLogicManager().getSessionLogics(((SharedletInfo) info).getMIMEType()));
			// Three logics exist: ALogic and BLogic from NoteInfo, and CLogic from MemoInfo.
			assertEquals(3, logics.size());
			// With the flag true every logic's shutdown ran; with false none did, although the
			// manager itself was shut down.
			assertEquals(onExit ? new HashSet(logics) : new HashSet(), new HashSet(shut));
		}
	}

	// standard start: manifest rules
	@Test
	public void loadsOnlyClassEntriesMarkedSharedletOfAManifest() throws Exception {
		File repo = tmp.newFolder();
		// This jar has no manifest, so its MemoInfo is expected not to load.
		jar(repo, "bare.jar", null, MemoInfo.class);
		// MemoInfo is marked Sharedlet false, and the entry marked true names a .clazz file that
		// the jar does not contain, so only NoteInfo should load.
		jar(repo, "a.jar", entries(NoteInfo.class) + "\nName: " + path(MemoInfo.class) + "\nSharedlet: false\n"
			+ "\nName: " + path(MemoInfo.class).replace(".class", ".clazz") + "\nSharedlet: true\n", NoteInfo.class);
		assertEquals(Arrays.asList(NOTE), load(new DefaultSharedletManager(false), repo).getSharedletTypes());
	}

	// applet-style loading
	@Test
	public void appletManagerBindsSharedletsServicesAndFallbacks() throws Exception {
		SharedletManager m = applet();
		Context c = ContextManager.getInitialContext();
		// NoteInfo's sharedlet class Note exists and is bound under sharedlets/<mime>/sharedlet.
		assertEquals(Note.class, c.lookup("sharedlets/" + NOTE + "/sharedlet").getClass());
		// CopyInfo, which comes later in the list with the same MIME type, does not replace
		// NoteInfo as the info for NOTE.
		assertEquals(NoteInfo.class, m.getInfo(NOTE).getClass());
		// No Memo class exists, so the manager binds a DefaultSharedletImpl.
		assertEquals(DefaultSharedletImpl.class, c.lookup("sharedlets/" + MEMO + "/sharedlet").getClass());
		// Echo implements EchoTestService, so it is also bound under services/ by that interface's
		// name.
		assertTrue(c.lookup("services/EchoTestService") instanceof Echo);
	}

	// view and logic managers
	@Test
	public void viewAndLogicManagersSkipMissingClassesAndRemoveSharedlets() throws Exception {
		File log = tmp.newFile();
		LogManager.setLogFile(log.getPath());
		SharedletManager m = applet();
		SharedletViewManager vm = m.getViewManager();
		Vector memoViews = m.getInfo(MEMO).getViewInfos();
		// The first memo view info is GhostViewInfo. It has no view class, so it yields null and
		// its class name is logged.
		assertNull(vm.getView((SharedletViewInfo) memoViews.get(0)));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(GhostViewInfo.class.getName()));
		assertTrue(vm.getView((SharedletViewInfo) memoViews.get(1)) instanceof MemoView);
		SharedletInfo note = m.getInfo(NOTE);
		SharedletViewInfo noteView = (SharedletViewInfo) note.getViewInfos().get(0);
		assertTrue(vm.getView(noteView) instanceof NoteView);
		vm.removeSharedlet(note);
		m.getLogicManager().removeSharedlet(note);
		assertNull(vm.getView(noteView));
		assertEquals(0, vm.getViews(NOTE).size() + m.getLogicManager().getSessionLogics(NOTE).size());
		// memo's first view class is missing
		vm.removeSharedlet(m.getInfo(MEMO));
		// Removing memo also empties its view list, even though one of its view infos produced no
		// view.
		assertEquals(0, vm.getViews(MEMO).size());
	}

	// view and logic managers: view and logic infos of one class in two sharedlets
	@Test
	public void infosOfOneClassInTwoSharedletsGetAnInstanceEach() throws Exception {
		SharedletManager m = applet();
		SharedletViewManager views = m.getViewManager();
		// MemoViewInfo appears in both MEMO and ECHO. The last memo view and the first echo view
		// come from that same info class.
		Object memoView = views.getViews(MEMO).lastElement(), echoView = views.getViews(ECHO).get(0);
		assertNotSame(memoView, echoView);
		// Looking the view up again returns the same object, so each sharedlet has one instance
		// per info.
		assertSame(memoView, views.getViews(MEMO).lastElement());
		SharedletLogicManager logics = m.getLogicManager();
		// CLogicInfo is likewise shared by MEMO and ECHO; the logic manager should make a separate
		// CLogic for each.
		Object memoLogic = logics.getSessionLogics(MEMO).get(0), echoLogic = logics.getSessionLogics(ECHO).get(0);
		assertNotNull(echoLogic);
		assertNotSame(memoLogic, echoLogic);
		assertSame(memoLogic, logics.getSessionLogics(MEMO).get(0));
	}

	/**
	 * Installs a new, empty context as the initial context, so no bindings carry over from an
	 * earlier start.
	 */
	private static Context context() {
		Context c = new GND_InitialContext();
		ContextManager.setInitialContext(c);
		return c;
	}

	private static SharedletManager load(DefaultSharedletManager m, File repo) throws Exception {
		// The repository root is bound before init, because it tells DefaultSharedletManager where
		// to look for jars.
		context().bind("session_param/system.repositoryroot", repo.getPath());
		m.init();
		return m;
	}

	/**
	 * Builds a list such as "…$NoteInfo,…$MemoInfo,…$EchoInfo,…$CopyInfo," with a trailing comma.
	 * CopyInfo comes after NoteInfo.
	 */
	private static SharedletManager applet() throws Exception {
		String list = "";
		for (Class c : new Class[] {NoteInfo.class, MemoInfo.class, EchoInfo.class, CopyInfo.class})
			list += c.getName() + ",";
		context().bind("session_param/sharedletList", list);
		AppletSharedletManager m = new AppletSharedletManager();
		m.init();
		return m;
	}

	private static String path(Class c) {
		// A nested class's resource path, e.g.
		// com.zenvotro.sharedlet.framework.SharedletManagerTest$NoteInfo becomes
		// com/zenvotro/sharedlet/framework/SharedletManagerTest$NoteInfo.class.
		return c.getName().replace('.', '/') + ".class";
	}

	private static String entries(Class... infos) {
		// The main section comes first, then one named section per class, each starting after a
		// blank line and marked Sharedlet: true.
		String s = "Manifest-Version: 1.0\n";
		for (Class c : infos)
			s += "\nName: " + path(c) + "\nSharedlet: true\n";
		return s;
	}

	/** A jar of the given classes' bytes, with the manifest text unless it is null. */
	private static void jar(File dir, String name, String manifest, Class... classes) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, name)))) {
			if (manifest != null) {
				// The manifest entry is written before any class entry.
				out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				out.write(manifest.getBytes());
			}
			for (Class c : classes) {
				out.putNextEntry(new ZipEntry(path(c)));
				// The leading slash makes the path absolute on the classpath rather than relative
				// to c's package.
				try (InputStream in = c.getResourceAsStream("/" + path(c))) {
					in.transferTo(out);
				}
			}
		}
	}

	/** A test sharedlet's info: its MIME type, view infos and logic infos. */
	public abstract static class BaseInfo extends SharedletRCUtil implements SharedletInfo {
		private String mime;
		private Vector views = new Vector(), logics = new Vector();

		/**
		 * Infos are sorted by type: SharedletViewInfo instances become views and any other object
		 * becomes a logic, each in the given order.
		 */
		BaseInfo(String mime, Object... infos) {
			this.mime = mime;
			for (Object info : infos)
				(info instanceof SharedletViewInfo ? views : logics).add(info);
		}

		public String getMIMEType() {
			return mime;
		}

		public String getVersion() {
			return "1";
		}

		public String getDescription() {
			return mime;
		}

		/**
		 * Returns the live vector rather than a copy, so callers see and could change this info's
		 * own list.
		 */
		public Vector getViewInfos() {
			return views;
		}

		public Vector getLogicInfos() {
			return logics;
		}

		public String[] getSupportedDocumentTypes() {
			return new String[0];
		}
	}

	public static class NoteInfo extends BaseInfo {
		public NoteInfo() {
			// One view info and two logic infos, so NOTE gets one view and two logics (ALogic,
			// BLogic).
			super(NOTE, new NoteViewInfo(), new ALogicInfo(), new BLogicInfo());
		}
	}

	/** Same MIME type as NoteInfo. */
	public static class CopyInfo extends NoteInfo {
	}

	/** No Memo class: the default sharedlet stands in. */
	public static class MemoInfo extends BaseInfo {
		public MemoInfo() {
			super(MEMO, new GhostViewInfo(), new MemoViewInfo(), new CLogicInfo());
		}
	}

	public static class EchoInfo extends BaseInfo {
		public EchoInfo() {
			super(ECHO, new MemoViewInfo(), new CLogicInfo());
		}
	}

	public static class Note extends DefaultSharedletImpl {
		public Note() {
			super("note");
		}
	}

	public static class Echo extends Note implements EchoTestService {
		/**
		 * The four lifecycle methods are empty; Echo only needs to be bound as a service.
		 */
		public void init() {
		}

		public void suspend() {
		}

		public void shutdown() {
		}

		public void resume() {
		}
	}

	public static class NoteViewInfo extends SharedletViewInfoImpl {
		public NoteViewInfo() {
			super("note", null);
		}
	}

	/** No GhostView class. */
	public static class GhostViewInfo extends NoteViewInfo {
	}

	public static class MemoViewInfo extends NoteViewInfo {
	}

	/**
	 * A view with no rendering: getRenderer returns null for any format.
	 */
	public static class NoteView implements SharedletView {
		public void activate() {
		}

		public void deactivate() {
		}

		public SharedletViewRenderer getRenderer(String format) {
			return null;
		}
	}

	public static class MemoView extends NoteView {
	}

	public static class ALogicInfo implements SharedletSessionLogicInfo {
		public String getID() {
			// The ID is the runtime class name, so each subclass gets its own, e.g.
			// "…SharedletManagerTest$BLogicInfo".
			return getClass().getName();
		}
	}

	public static class BLogicInfo extends ALogicInfo {
	}

	public static class CLogicInfo extends ALogicInfo {
	}

	public static class ALogic implements SharedletSessionLogic {
		public void shutdown() {
			// BLogic and CLogic inherit this, so every test logic records its shutdown in shut.
			shut.add(this);
		}
	}

	public static class BLogic extends ALogic {
	}

	public static class CLogic extends ALogic {
	}
}

/** A service sharedlet's interface: bound under services/ by this name. */
interface EchoTestService extends SharedletService {
}
