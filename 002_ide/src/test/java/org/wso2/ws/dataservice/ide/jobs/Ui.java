package org.wso2.ws.dataservice.ide.jobs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * Drives the wizard in-process the way a user does: widgets are filled with setText (which sends
 * SWT.Modify) and buttons are pressed with SWT.Selection events. A dialog that a button opens
 * blocks in open(), so the steps for it are queued with when(...) before the button is pressed and
 * run from a timer once its shell shows. A step that fails is recorded and its dialog closed, so
 * nothing waits forever; check() rethrows it.
 */
final class Ui {

    interface Step {
        void run(Shell shell) throws Exception;
    }

    static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/test";
    /** The MySQL connector jar in the local Maven repository. */
    static final String DRIVER_JAR;

    static final File home;
    static final Display display;
    static final Shell workbenchShell;
    /** Texts of the message boxes and message dialogs answered, in order. */
    static final List messages = new ArrayList();

    private static final LinkedList queue = new LinkedList();
    private static Throwable failure;
    private static long lastStep;

    static {
        try {
            // PersistantDataServiceContext keeps its file under the user's home.
            home = Files.createTempDirectory("ide-home").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("user.home", home.getPath());
        nextRun();
        try {
            DRIVER_JAR = new File(Class.forName("com.mysql.jdbc.Driver").getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        display = Display.getDefault();
        workbenchShell = new Shell(display);
        // The framework creates the bundle activator once.
        new WSO2DataservicePlugin();
        display.timerExec(100, new Runnable() {
            public void run() {
                display.timerExec(100, this);
                pump();
            }
        });
    }

    private Ui() {
    }

    static WizardDialog open(WSO2DataserviceWizard wizard) {
        wizard.init(null, StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(workbenchShell, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        spin(200);
        return dialog;
    }

    /** The next dialog that is a type shows: run step on its shell. */
    static void when(final Class type, Step step) {
        expect(new Predicate() {
            public boolean test(Object o) {
                return o instanceof Shell && type.isInstance(((Shell) o).getData());
            }
        }, step, type.getSimpleName());
    }

    /** The next message box or message dialog: record its text and answer with button (SWT.OK, SWT.YES, ...). */
    static void answer(final int button) {
        expect(new Predicate() {
            public boolean test(Object o) {
                return o instanceof MessageBox || o instanceof Shell && ((Shell) o).getData() instanceof MessageDialog;
            }
        }, Integer.valueOf(button), "message box");
    }

    private static void expect(Predicate match, Object step, String what) {
        queue.add(new Object[] { match, step, what, Long.valueOf(System.currentTimeMillis() + 20000) });
    }

    private static void pump() {
        Object target = modalBox();
        if (queue.isEmpty()) {
            // Nothing expected: a dialog left open for long is a failure; close it.
            if (System.currentTimeMillis() - lastStep > 15000 && (target != null || (target = extraDialog()) != null)) {
                fail(new AssertionError("unexpected dialog " + describe(target)));
                dismiss(target);
            }
            return;
        }
        Object[] next = (Object[]) queue.getFirst();
        if (target == null || !((Predicate) next[0]).test(target)) {
            target = null;
            Shell[] shells = display.getShells();
            for (int i = shells.length - 1; i >= 0 && target == null; i--) {
                if (shells[i].isVisible() && ((Predicate) next[0]).test(shells[i])) {
                    target = shells[i];
                }
            }
        }
        if (target == null) {
            if (System.currentTimeMillis() > ((Long) next[3]).longValue()) {
                queue.clear();
                fail(new AssertionError("no dialog showed: " + next[2]));
            }
            return;
        }
        queue.removeFirst();
        lastStep = System.currentTimeMillis();
        if (next[1] instanceof Integer) {
            messages.add(describe(target));
            reply(target, ((Integer) next[1]).intValue());
            return;
        }
        try {
            ((Step) next[1]).run((Shell) target);
        } catch (Throwable t) {
            fail(t);
            dismiss(target);
        }
        lastStep = System.currentTimeMillis();
    }

    /** The native message box now blocking in open(), or null. */
    private static MessageBox modalBox() {
        Object dialog = invoke(display, "getModalDialog");
        return dialog instanceof MessageBox ? (MessageBox) dialog : null;
    }

    private static Shell extraDialog() {
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++) {
            if (shells[i].isVisible() && shells[i].getData() instanceof Window && !(shells[i].getData() instanceof WizardDialog)) {
                return shells[i];
            }
        }
        return null;
    }

    private static String describe(Object target) {
        if (target instanceof MessageBox) {
            return ((MessageBox) target).getMessage();
        }
        Object window = ((Shell) target).getData();
        return window instanceof MessageDialog ? (String) get(window, "message") : ((Shell) target).getText() + " " + window;
    }

    private static void reply(Object target, int button) {
        if (target instanceof MessageBox) {
            // GTK runs the box in gtk_dialog_run; a "response" signal with the button's id ends it.
            try {
                Class os = Class.forName("org.eclipse.swt.internal.gtk.OS");
                os.getMethod("g_signal_emit_by_name", long.class, byte[].class, long.class).invoke(null,
                        get(target, "handle"), "response\0".getBytes(), Long.valueOf(button));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            ((Window) ((Shell) target).getData()).close();
        }
    }

    private static void dismiss(Object target) {
        if (target instanceof MessageBox) {
            reply(target, (((MessageBox) target).getStyle() & SWT.YES) != 0 ? SWT.NO : SWT.OK);
        } else if (!((Shell) target).isDisposed()) {
            if (((Shell) target).getData() instanceof Window) {
                ((Window) ((Shell) target).getData()).close();
            } else {
                ((Shell) target).close();
            }
        }
    }

    private static void fail(Throwable t) {
        if (failure == null) {
            failure = t;
        }
    }

    /** Throws what a step failed with. */
    static void check() {
        if (failure != null) {
            Throwable t = failure;
            failure = null;
            throw new AssertionError("in a dialog: " + t, t);
        }
    }

    /** Runs the event loop for ms milliseconds. */
    static void spin(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The pump's timer wakes the loop every 100 ms.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        check();
    }

    /** Runs the event loop until condition holds, failing after ms milliseconds. */
    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            spin(50);
        }
    }

    /** Presses a push button, ticks a check box, or picks a radio button (its siblings go off). */
    static void click(Button button) {
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        } else if ((button.getStyle() & SWT.RADIO) != 0) {
            Control[] siblings = button.getParent().getChildren();
            for (int i = 0; i < siblings.length; i++) {
                if (siblings[i] instanceof Button && (siblings[i].getStyle() & SWT.RADIO) != 0) {
                    ((Button) siblings[i]).setSelection(false);
                }
            }
            button.setSelection(true);
        }
        if (!button.isEnabled()) {
            throw new AssertionError("button '" + button.getText() + "' is disabled");
        }
        button.notifyListeners(SWT.Selection, new Event());
        check();
    }

    /** Presses a dialog's button, e.g. IDialogConstants.OK_ID or the wizard's NEXT_ID / FINISH_ID. */
    static void press(Object dialog, int id) {
        click((Button) invoke(dialog, "getButton", Integer.valueOf(id)));
    }

    static void ok(Shell shell) {
        press(shell.getData(), IDialogConstants.OK_ID);
    }

    static boolean enabled(Object dialog, int id) {
        return ((Button) invoke(dialog, "getButton", Integer.valueOf(id))).isEnabled();
    }

    /** A field of an object (a page's or dialog's widget or state), found up the class chain. */
    static Object get(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // up the chain
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name + " in " + o.getClass());
    }

    static Object invoke(Object o, String name, Object... args) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
                    try {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(o, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name + " in " + o.getClass());
    }

    /** The table the queries read, in the MariaDB test database. */
    static void employeeTable() throws Exception {
        Connection connection = DriverManager.getConnection(JDBC_URL, "root", "");
        try {
            Statement statement = connection.createStatement();
            statement.execute("create table if not exists ide_employee (id int primary key, name varchar(40))");
            statement.close();
        } finally {
            connection.close();
        }
    }

    /**
     * The connections the MariaDB has open (this count's own included), and the clients that left
     * it without closing theirs: a connection dropped unclosed is closed by the garbage collector.
     */
    static int[] connections() {
        try {
            Connection connection = DriverManager.getConnection(JDBC_URL, "root", "");
            try {
                ResultSet count = connection.createStatement().executeQuery("select count(*), (select variable_value from "
                        + "information_schema.global_status where variable_name = 'ABORTED_CLIENTS') from information_schema.processlist");
                count.next();
                return new int[] { count.getInt(1), count.getInt(2) };
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A carbon home: a folder holding repository/. */
    static File carbonHome() throws Exception {
        File carbon = Files.createTempDirectory("carbon").toFile();
        new File(carbon, "repository").mkdir();
        return carbon;
    }

    /** An existing .dbs: one RDBMS source on the MariaDB, a query with a parameter, an operation. */
    static File employeesDbs() throws Exception {
        File dbs = new File(Files.createTempDirectory("dbs").toFile(), "Employees.dbs");
        Files.write(dbs.toPath(), ("<data name=\"Employees\">\n"
                + "  <config>\n"
                + "    <property name=\"org.wso2.ws.dataservice.driver\">com.mysql.jdbc.Driver</property>\n"
                + "    <property name=\"org.wso2.ws.dataservice.protocol\">" + JDBC_URL + "</property>\n"
                + "    <property name=\"org.wso2.ws.dataservice.user\">root</property>\n"
                + "    <property name=\"org.wso2.ws.dataservice.password\"></property>\n"
                + "  </config>\n"
                + "  <query id=\"getEmployee\">\n"
                + "    <sql>select id, name from ide_employee where id = ?</sql>\n"
                + "    <param name=\"id\" sqlType=\"INTEGER\" type=\"IN\" ordinal=\"1\"/>\n"
                + "    <result element=\"employees\" rowName=\"employee\">\n"
                + "      <element name=\"name\" column=\"name\"/>\n"
                + "    </result>\n"
                + "  </query>\n"
                + "  <operation name=\"getEmployeeById\">\n"
                + "    <call-query href=\"getEmployee\">\n"
                + "      <with-param name=\"id\" query-param=\"employeeId\"/>\n"
                + "    </call-query>\n"
                + "  </operation>\n"
                + "</data>\n").getBytes("UTF-8"));
        return dbs;
    }

    /** As in a new run of the host: the kept settings are read again from the file under user.home. */
    static void nextRun() {
        try {
            Field instance = PersistantDataServiceContext.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Closes whatever a test left open and drops the wizard's context. */
    static void reset() {
        queue.clear();
        Shell[] shells = display.getShells();
        for (int i = 0; i < shells.length; i++) {
            if (shells[i] != workbenchShell && !shells[i].isDisposed()) {
                dismiss(shells[i]);
            }
        }
        spin(100);
        failure = null;
        messages.clear();
        WSO2DataservicePlugin.getDefault().getPersistentDSContext().removeContextFromMemory();
    }
}
