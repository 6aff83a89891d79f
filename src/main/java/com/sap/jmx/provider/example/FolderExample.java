/*
 * Shows a provider built on the framework. Each file or folder is a standard MBean whose name
 * carries its path, and the folder given on the command line is registered with its object during
 * init. The files in a folder are returned as its connected MBeans, which the framework
 * instantiates by name on first use. main connects the provider to the platform MBeanServer, reads
 * the folder, waits for its entries to be registered in the background, and reads one of them.
 */
package com.sap.jmx.provider.example;

import com.sap.jmx.provider.ProviderConnection;
import com.sap.jmx.provider.ProviderContext;
import com.sap.jmx.provider.ProviderInfo;
import com.sap.jmx.provider.ProviderInterceptor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Set;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Example provider: its MBean is a folder, and the entries of a folder are its connected MBeans.
 * main connects it to the platform MBeanServer and reads the folder and one of its entries.
 */
public class FolderExample implements ProviderConnection {

  /**
   * The management interface of a file or folder.
   */
  public interface FileEntryMBean {

    /** @return the name of the file */
    String getName();

    /** @return true for a folder */
    boolean isDirectory();

    /** @return the length of the file in bytes */
    long getLength();

    /** @return the number of entries of a folder, 0 for a file */
    int getEntries();

    /** @return the time of the last change */
    String getLastModified();
  }

  /**
   * A file or folder as an MBean.
   */
  public static class FileEntry implements FileEntryMBean {

    private File file;

    /**
     * @param file the file or folder
     */
    public FileEntry(File file) {
      this.file = file;
    }

    public String getName() {
      return (file.getName());
    }

    public boolean isDirectory() {
      return (file.isDirectory());
    }

    public long getLength() {
      return (file.length());
    }

    public int getEntries() {
      String[] entries = file.list();
      // list returns null when the file is not a folder or cannot be read, and that counts as 0
      // entries.
      return ((entries == null) ? 0 : entries.length);
    }

    public String getLastModified() {
      // lastModified gives 0 for a missing file, which prints as the epoch.
      return (new Date(file.lastModified()).toString());
    }
  }

  /**
   * These are the attribute names the MBean server derives from the getters of FileEntryMBean;
   * isDirectory becomes "Directory".
   */
  private static final String[] ATTRIBUTES = {"Name", "Directory", "Length", "Entries", "LastModified"};

  private File folder;
  private ProviderContext context;
  /**
   * Counts instantiateMBean calls. Only connected entries go through that path, since the folder
   * is registered with its object.
   */
  private int instantiated = 0;

  /**
   * @param folder the folder whose MBean the provider registers
   */
  public FolderExample(File folder) {
    this.folder = folder;
  }

  private ObjectName nameOf(File file) throws JMException {
    // The path is quoted because characters such as ':' or ',' are not allowed in an unquoted key
    // value; createObjectName supplies the domain and the connection key.
    return (context.createObjectName("path", ObjectName.quote(file.getPath())));
  }

  private static File fileOf(ObjectName name) {
    // Reverses nameOf by unquoting the path value back into a File.
    return (new File(ObjectName.unquote(name.getKeyProperty("path"))));
  }

  public void init(ProviderContext context) throws JMException {
    this.context = context;
    // This must run before nameOf is used anywhere, since nameOf needs the context stored here.
    context.registerMBeanOnStartup(nameOf(folder), new FileEntry(folder));
  }

  public Object instantiateMBean(ObjectName name) {
    instantiated++;
    // Only the path key of the name is used, so every call returns a new FileEntry.
    return (new FileEntry(fileOf(name)));
  }

  public ObjectName[] getConnected(ObjectName name, Object mBean) throws JMException {
    File[] entries = fileOf(name).listFiles();
    // A file or an unreadable folder has no connected MBeans.
    if (entries == null) {
      return (null);
    }
    ObjectName[] connected = new ObjectName[entries.length];
    for (int i = 0; i < entries.length; i++) {
      connected[i] = nameOf(entries[i]);
    }
    return (connected);
  }

  public boolean isAlive() {
    // Always alive, and connected with timeout 0, so the timer never drops this connection.
    return (true);
  }

  public void disconnect() {
  }

  private static void print(MBeanServer server, ObjectName name) throws JMException {
    System.out.println(name);
    for (Object attribute : server.getAttributes(name, ATTRIBUTES)) {
      // getAttributes returns an AttributeList; an attribute whose getter fails is left out of the
      // list instead of being thrown.
      System.out.println("  " + ((Attribute) attribute).getName() + " = " + ((Attribute) attribute).getValue());
    }
  }

  /**
   * Connects the provider for the folder named by the only argument and shows what it offers.
   *
   * @param args the folder
   * @throws Exception thrown if a JMX call fails
   */
  public static void main(String[] args) throws Exception {
    // getAbsoluteFile makes the path carried in each ObjectName absolute.
    File folder = (args.length == 1) ? new File(args[0]).getAbsoluteFile() : null;
    if ((folder == null) || !folder.isDirectory()) {
      System.err.println("Usage: FolderExample <folder>; no folder at " + ((folder == null) ? "(none given)" : folder));
      System.exit(1);
    }
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // A cache bound of 1000 MBeans and a timeout check every 1000 ms.
    ProviderInterceptor interceptor = new ProviderInterceptor(server, 1000, 1000);
    FolderExample provider = new FolderExample(folder);
    interceptor.connect(new ProviderInfo("example"), provider, 0);

    // reading the folder's MBean lets the loader find its entries in the background
    ObjectName top = provider.nameOf(folder);
    print(server, top);
    // A value of "*" makes the name a pattern that matches every path under this connection, so
    // the query finds the folder and its entries.
    ObjectName pattern = provider.context.createObjectName("path", "*");
    // For example, a folder with 3 entries expects 4 names: its own and one per entry.
    int expected = 1 + new FileEntry(folder).getEntries();
    Set<ObjectName> names = server.queryNames(pattern, null);
    // Polls every 50 ms for at most 10 seconds. If fewer names appear, for instance because
    // registrations fail, the wait simply ends.
    for (long end = System.currentTimeMillis() + 10000; (names.size() < expected) && (System.currentTimeMillis() < end);
         names = server.queryNames(pattern, null)) {
      Thread.sleep(50);
    }
    names.remove(top);
    System.out.println(names.size() + " of " + (expected - 1) + " entries appeared as connected MBeans");
    if (!names.isEmpty()) {
      ObjectName entry = names.iterator().next();
      print(server, entry);
      // The entry read above was registered without an object, so reading it went through
      // instantiateMBean.
      System.out.println("MBeans instantiated on first use: " + provider.instantiated);
    }
    interceptor.stopIt();
    // the loader's thread lives as long as the JVM
    System.exit(0);
  }
}
