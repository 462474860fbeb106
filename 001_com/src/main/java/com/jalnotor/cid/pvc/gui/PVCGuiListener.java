/*
 * Builds a Swing window that collects traced packets as the base listener reports them, lists them
 * in a table, and decodes the selected one into a field tree and a hex dump. Each packet goes into
 * a Packets buffer, which drops the oldest entries once a byte limit is passed and notifies the TM
 * table model; TM's background thread batches the row events. Selecting a row hands the packet to
 * FM, which builds the tree through the PW writer, and to HM, which fills the hex text; selecting
 * a tree node highlights that field's bytes. Toolbar actions delete, copy, save or load by Java
 * serialization, search with FindDialog, and print selected packets through SimpleTextPW. Only the
 * first window built gets a Log tab, and closing the last counted window exits the JVM.
 */
package com.jalnotor.cid.pvc.gui;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.common.swing.ExtensionFileFilter;
import com.jalnotor.cid.common.swing.JButtonGroupPanel;
import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;
import com.jalnotor.cid.pvc.PVCBaseListener;
import com.jalnotor.cid.pvc.PVCFileListener;
import com.jalnotor.cid.pvc.PVCPacketFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <p><code>PVCGuiListener</code> implements a GUI for transaction tracing.
 * It collects TvPackets and shows them to the user.
 *
 */
public final class PVCGuiListener extends PVCBaseListener implements Serializable
{
	/**
	 * Empty constructor.
	 */
	public PVCGuiListener()
	{
		// Builds no window and no buffer; only fields with initializers, such as tablemodel, are
		// set.
		super();
	}

	/**
	 * Create a new GUI listener in a new GUI window.
	 * @param pf Packet Factory transaction packets.
	 * @param title Window title.
	 * @param lowater If packet memory goes above highater, release until lowater is reached
	 * @param highater If packetmemory goes above highater, start releasing
	 */
	public PVCGuiListener(PVCPacketFactory pf, String title, int lowater, int highater)
	{
		// Creates a frame with the given title and delegates to the frame-taking constructor.
		this(pf, new JFrame(title), lowater, highater);
	}

	/**
	 * Create a new GUI listener in a new GUI window.
	 * @param pf Packet Factory transaction packets.
	 * @param f JFrame to use as the root window
	 * @param lowater If packet memory goes above highater, release until lowater is reached
	 * @param highater If packetmemory goes above highater, start releasing
	 */
	public PVCGuiListener(PVCPacketFactory pf, JFrame f, int lowater, int highater)
	{
		super(pf);

		// The Packets constructor starts the table model's updater thread, which must exist before
		// any update call synchronizes on it.
		packets = new Packets(lowater, highater);
		frame = f;

		// A fixed US locale and GMT make log timestamps independent of the host's settings.
		datefmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
		datefmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		// getTabbedPane reads the static first flag, so only the first instance built gets the Log
		// tab and a non-null loggy.
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(getToolBar(), BorderLayout.NORTH);
		frame.getContentPane().add(getTabbedPane(), BorderLayout.CENTER);

		// lockScroll starts as true, so this call flips it and disables the Unlock action; the
		// toolbar is built first so that action already exists.
		setLockScroll(false);

		// Counts open windows so the close handler can tell whether this is the last one.
		numwindows++;

		// Show the window from a background thread after a short delay.
        new Thread( "com.jalnotor.cid.pvc.gui.PVCGUIListener")
      	{public void run()
       		{
       		// The thread waits one second at the lowest priority, then packs, sizes to 600 by 600
       		// and shows the frame; an interrupted sleep is ignored.
       		super.setPriority(Thread.MIN_PRIORITY);
       		try{sleep(1000);}catch(Exception e) {}
       		frame.pack();
	       		frame.setSize(600,600);
				frame.setVisible(true);

      		frame.addWindowListener( new WindowAdapter()
	    	   {
	    		public void windowClosing(WindowEvent e)
				{
					// Closing the last counted window ends the whole program; closing any other
					// only lowers the count.
					if (numwindows <= 1)
					{
						System.exit(0);
					}
					else
					{
						numwindows--;
					}
				}
       		});

           	// Requests a full structure refresh once the window is showing.
           	tablemodel.update();
     		}
        }.start();


		System.err.println("Gui loaded.");

		// Clearing the static flag here means every later instance, including copies made by
		// NewFrameButton, builds only the decode panel and no log.
		first = false;
	}

	/**
	 * Implementation of <code>com.jalnotor.cid.pvc.PVCBaseListener</code>
	 */
	public void receivedFromClient(TvPacket p, String connection)
	{
		// The writeable form and description are derived once at arrival and stored with the
		// packet, so the table and tree need not decode it again.
		Packet pack = new Packet();
		pack.fromclient = true;
		pack.packet = p;
		pack.connection = connection;
		pack.writeablePacket = getWriteablePacket(pack.packet);
		pack.desc = getPacketDescription(pack.writeablePacket);
		packets.add(pack);
	}

	/**
	 * Implementation of <code>com.jalnotor.cid.pvc.PVCBaseListener</code>
	 */
	public void receivedFromServer(TvPacket p, String connection)
	{
		// Same as receivedFromClient but marks the packet as server-sent, which makes the Dir
		// column show Out and the row grey.
		Packet pack = new Packet();
		pack.fromclient = false;
		pack.connection = connection;
		pack.packet = p;
		pack.writeablePacket = getWriteablePacket(pack.packet);
		pack.desc = getPacketDescription(pack.writeablePacket);
		packets.add(pack);
	}

	/**
	 * Print a log message on a new line in the log window.
	 * @param msg Message to print
	 */
	public synchronized void logMessage(String msg)
	{
		// Adds a newline that, together with the one the two-argument form appends, leaves an
		// empty line after each message.
		logMessage(msg + "\n", true);
	}

	/**
	 * Synchronized so lines from several logStream threads are appended one whole message at a
	 * time.
	 */
	protected synchronized void logMessage(String msg, boolean withtimestamp)
	{
		// Instances built without the Log tab have no loggy and send messages to standard error
		// instead.
		if (loggy == null)
		{
			System.err.println(msg);
			return;
		}
		if (withtimestamp)
		{
			loggy.append(datefmt.format(new Date())+"\n");
		}
		loggy.append(msg + "\n");
		// Index 1 is the Log tab added in getTabbedPane.
		tabbedpane.setSelectedIndex(1); // show log when message appended
	}

	/**
	 * Stream the Reader input to the Log Window (a new Thread is forked off to collect logged output)
	 * @param input Reader to collect.
	 */
	public void logStream(Reader input)
	{
		// Lines are numbered but only read line by line; each call forks its own reader thread, so
		// several streams can feed the log at once.
		final LineNumberReader lin = new LineNumberReader(input);

		new Thread(new Runnable()
			{
			public void run()
				{
				try
					{
					// Shadows the static first flag; only the first line of the stream gets a
					// timestamp, later lines pass false.
					boolean first = true; // set timestamp only for first line from stream

					for (;;)
						{
						String line = lin.readLine();
						// A null line means the stream has ended, which ends the thread.
						if (line == null) break;
						logMessage(line, first);
						first = false;
						}
					}
				catch(IOException e)
					{
					// Uses the one-argument form, so the error gets a timestamp and a trailing
					// empty line.
					logMessage("Exception: "+e.toString());
					}
				}
			}).start();
	}


	/**
	 * Each toolbar entry is an action object whose name and icon become the button, with a tooltip
	 * set on the button returned by add.
	 */
	protected JToolBar getToolBar()
	{
		JToolBar tb = new JToolBar();

		tb.add(new NewFrameButton()).setToolTipText("Copy this packet trace into a new frame");
		tb.addSeparator();
		tb.addSeparator();

		tb.add(new ZapButton()).setToolTipText("Delete the selected packets");
		tb.add(new CropButton()).setToolTipText("Delete the unselected packets");
		tb.addSeparator();
		tb.addSeparator();

		tb.add(new OpenButton()).setToolTipText("Open a previously recorded packet trace");
		tb.add(new SaveButton()).setToolTipText("Save the recorded packet trace");
		tb.add(new PrintButton()).setToolTipText("Print the selected packets");
		tb.addSeparator();
		tb.addSeparator();

		if (first)
			{
			}
		tb.add(new HeadButton()).setToolTipText("Go the first packet.");
		tb.add(new FindButton()).setToolTipText("Search packets");
		tb.add(new FootButton()).setToolTipText("Go the last packet.");
		// The Unlock action is kept in a field so setLockScroll can enable it only while scrolling
		// is locked.
		tb.add(unlockButton = new UnlockScrollButton()).setToolTipText("Unlock automatic scrolling");
		tb.addSeparator();
		tb.addSeparator();
		tb.add(new CloseButton()).setToolTipText("Close this window");

		return tb;
	}

	/**
	 * The first instance gets tabs for decoding and the log and records the tabbed pane for
	 * logMessage; later ones get the bare decode panel.
	 */
	protected Component getTabbedPane()
	{
		if (first)
			{
			JTabbedPane pane = tabbedpane = new JTabbedPane();

			pane.addTab ("Decode", null, makeDecodePanel(), null);
			pane.addTab("Log",    null, makeLogPanel(),    null);

			pane.setSelectedIndex(0);

			return pane;
			}
		else
			{
			return makeDecodePanel();
			}
	}

	protected Component makeDecodePanel()
	{
		// The outer split holds the packet table above a second split, which holds the field tree
		// above the hex dump.
		JSplitPane lowerpanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		JSplitPane toppanel   = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);

		toppanel.setTopComponent(makeTable());
		toppanel.setBottomComponent(lowerpanel);

		lowerpanel.setTopComponent(makeTree());
		lowerpanel.setBottomComponent(makeHexDump());

		// Gives the field tree 100 pixels above the hex dump.
		lowerpanel.setDividerLocation(100);

		return toppanel;
	}

	protected Component makeTable()
	{
		// Six renderers cover three colour schemes, each in a left-aligned text and a
		// right-aligned number variant.
		CustomTableRenderer whitestr = new CustomTableRenderer();
		whitestr.setBackground(Color.white);
		whitestr.setForeground(Color.black);

		CustomTableRenderer whitenum = new CustomTableRenderer();
		whitenum.setBackground(Color.white);
		whitenum.setForeground(Color.black);
		whitenum.setHorizontalAlignment(SwingConstants.RIGHT);

		CustomTableRenderer greystr = new CustomTableRenderer();
		greystr.setBackground(Color.lightGray);
		greystr.setForeground(Color.black);

		CustomTableRenderer greynum = new CustomTableRenderer();
		greynum.setBackground(Color.lightGray);
		greynum.setForeground(Color.black);
		greynum.setHorizontalAlignment(SwingConstants.RIGHT);

		CustomTableRenderer redstr = new CustomTableRenderer();
		redstr.setBackground(Color.red);
		redstr.setForeground(Color.white);

		CustomTableRenderer rednum = new CustomTableRenderer();
		rednum.setBackground(Color.red);
		rednum.setForeground(Color.white);
		rednum.setHorizontalAlignment(SwingConstants.RIGHT);

		// Each array holds one renderer per table column, 0 to 5: the number style for #, Time,
		// Dir and Length, the text style for Connection and Description.
		final TableCellRenderer[] fromclient = new TableCellRenderer[]
			{whitenum, whitenum, whitenum, whitenum, whitestr, whitestr};
		final TableCellRenderer[] fromserver = new TableCellRenderer[]
			{greynum,  greynum,  greynum,  greynum,  greystr,  greystr};
		final TableCellRenderer[] errstuff   = new TableCellRenderer[]
			{rednum, rednum, rednum, rednum, redstr, redstr};

		final TM model = tablemodel;

		JTable table = new JTable(tablemodel)
			{public TableCellRenderer getCellRenderer(int row, int column)
				{
				// Column 5 is the description and column 2 the direction; a description containing
				// Err or soapenv:Fault wins over direction, so an error from either side shows
				// red.
				if (((model.getValueAt(row,5)).toString().indexOf("Err") >= 0) ||
				   ((model.getValueAt(row,5)).toString().indexOf("soapenv:Fault") >= 0))
					{
					return errstuff[column];
					}
				else if (((model.getValueAt(row,2)).equals("In") ))
					{
					return fromclient[column];
					}
				else
					{
					return fromserver[column];
					}
				}
			};

		// On every model change, unless the user has locked scrolling by selecting a row, the view
		// is moved to the end.
		tablemodel.addTableModelListener(new TableModelListener()
			{ public void tableChanged( TableModelEvent e )
				{
				if (!lockScroll)
					{
					// Asking for the cell rectangle at the row index equal to the row count
					// targets the area just past the last row, so the newest packet comes into
					// view.
					table.scrollRectToVisible(table.getCellRect(table.getRowCount(), 0, true) );
					}
				}
			});

		table.setPreferredScrollableViewportSize(new Dimension(100, 130));
		table.createDefaultColumnsFromModel();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		// Preset widths: 150 pixels for the first five columns and 1000 for Description.
		int prefsizes[] = new int[] {150, 150, 150, 150, 150, 1000};
		int totalprefsize = 0;

		for (int lcv = prefsizes.length-1; lcv >= 0; lcv--)
			{
			table.getColumnModel().getColumn(lcv).setMinWidth(0);
			// sizeWidthToFit raises the minimum width to what the header needs, so the preferred
			// width is the larger of that and the preset; a header wider than 150 pixels keeps its
			// own width.
			table.getColumnModel().getColumn(lcv).sizeWidthToFit();
			int pref = Math.max(table.getColumnModel().getColumn(lcv).getMinWidth(), prefsizes[lcv]);
			table.getColumnModel().getColumn(lcv).setPreferredWidth(pref);
			totalprefsize += pref;
			}
		// The model keeps the table so actions and FindDialog can reach the selection and
		// scrolling through tablemodel alone.
		tablemodel.table = table; // backlink because table model doesn't know about columns

		table.getSelectionModel().addListSelectionListener(
			new ListSelectionListener()
				{ public void valueChanged(ListSelectionEvent e)
					{
					// Any selection locks automatic scrolling; clearing the selection unlocks it
					// again.
					ListSelectionModel sm = (ListSelectionModel)e.getSource();

					if (sm.isSelectionEmpty())
						{
						setLockScroll(false);
						}
					else
						{
						setLockScroll(true);
						// Table rows map one to one onto packets indexes; when several rows are
						// selected only the lowest is decoded.
						Packet pack = packets.get(sm.getMinSelectionIndex());
						hexmodel.packet(pack);
						treemodel.packet(pack);
						}
					}
				}
			);

		// Horizontal scrolling is off, so AUTO_RESIZE_LAST_COLUMN fits the columns to the viewport
		// width.
		return new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

	protected Component makeTree()
	{
		// FM is created here, so treemodel is null until the decode panel has been built.
		treemodel = new FM();
		return new JScrollPane(treemodel.getTree());
		}

	protected Component makeHexDump()
	{
		JTextArea hex = new JTextArea("Hex dump will appear here");

		// HM keeps this text area; the tree selection and FindDialog select text in it directly.
		hexmodel = new HM(hex);

		hex.setFont(sensiblefont);
		return new JScrollPane(hex);
		}

	protected Component makeLogPanel()
	{
		// The log text area exists only for the first instance; see logMessage for the fallback.
		loggy = new JTextArea();
		loggy.setFont(sensiblefont);
		return new JScrollPane(loggy);
		}

	/**
	 * Only a real change updates the flag and the Unlock action, which is enabled exactly while
	 * scrolling is locked.
	 */
	protected void setLockScroll(boolean b)
		{
		if (lockScroll != b)
			{
			lockScroll = b;
			if (unlockButton != null) unlockButton.setEnabled(lockScroll);
			}
		}

	/**
	 * Save the packet trace to a file.
	 */
	public void saveTo(File f)
	{
		// Writes the buffer by Java object serialization; any failure is shown in an error dialog
		// instead of being thrown.
		FileOutputStream fos = null;
		try
		{
		// Save packet trace
		fos = new FileOutputStream(f);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		// The file holds the packet count as an Integer followed by that many Packet objects, the
		// layout loadFrom reads back.
		oos.writeObject(new Integer(packets.length()));
		Enumeration e = packets.entries.elements();

		while(e.hasMoreElements())
			{
			oos.writeObject((Packet)e.nextElement());
			}

		oos.close();
		fos.close();
		}
	catch (Exception e)
		{
		JOptionPane.showMessageDialog(frame, "Error is "+e.toString(), "Failed to Save", JOptionPane.ERROR_MESSAGE);
		}
	finally
		{
		// Closes the stream on every path, including after an exception; an error from this close
		// is ignored.
		if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Replaces the buffer with one whose limits are Integer.MAX_VALUE, so a loaded trace is never
	 * trimmed; if reading fails partway, the packets read so far remain and an error dialog is
	 * shown.
	 */
	public void loadFrom(File f)
	{
	FileInputStream fis = null;
	try
		{
		fis = new FileInputStream(f);
		ObjectInputStream ois = new ObjectInputStream(fis);
		packets = new Packets(INFINITE, INFINITE);

		Integer len = (Integer)ois.readObject();

		for(int lcv = 0; lcv < len.intValue(); lcv++)
			{
			packets.add((Packet)ois.readObject());
			}

		ois.close();
		fis.close();
		}
	catch (Exception e)
		{
		JOptionPane.showMessageDialog(frame, "Error is "+e.toString(), "Failed to Load", JOptionPane.ERROR_MESSAGE);
		}
	finally
		{
		if (fis != null) try { fis.close(); } catch (IOException e) {}
		}

	// Runs even after a failure, so the table reflects whatever buffer is now in place.
	tablemodel.update();
	}

	/**
	 * One chooser is created lazily and shared by every window through the static field; it opens
	 * in t123saves under the working directory and filters for the t123 extension.
	 */
	JFileChooser getFileChooser()
		{
		if (filechooser != null) return filechooser;

		//Create a file chooser
		filechooser = new JFileChooser(System.getProperty("user.dir") + File.separator + "t123saves");
		ExtensionFileFilter thefilter = new ExtensionFileFilter();
		thefilter.addExtension("t123");
		thefilter.setDescription("T123 Packets");
		filechooser.setFileFilter(thefilter);
		return filechooser;
		}

	/**
	 * Does nothing without a selection; otherwise writes the selected packets to a temporary file
	 * and hands its path to the command as its only argument.
	 */
	void printToPrinter(String command, String datablock)
	{
		ListSelectionModel sm = tablemodel.table.getSelectionModel();

		if (sm.isSelectionEmpty()) return;

		// The file name carries the current time in milliseconds, e.g. pvc1700000000000, under the
		// fixed temporary directory.
		File temp = new File(TMP_DIR, "pvc"+System.currentTimeMillis());
		Process p = null;

		try
			{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));

			printSelection(sm,out,datablock);

			out.close();

			// The command and the file path are passed as a string array, so neither is split on
			// spaces.
			p = Runtime.getRuntime().exec(new String[]{command,temp.toString()});

			// Both output streams of the command are drained into the log, each on its own thread.
			logStream(new InputStreamReader(p.getErrorStream()));
			logStream(new InputStreamReader(p.getInputStream()));
			}
		catch(IOException k)
			{
			k.printStackTrace(System.err);
			}
		finally
			{
			// If the command never started, the file is deleted at once; otherwise a thread
			// deletes it after the process exits.
			if (p == null) temp.delete();
			else deleteWhenDone(p, temp);
			}
		}

	/**
	 * Waits on a separate thread so the caller, usually the Swing event thread, is not blocked
	 * while the command runs.
	 */
	private void deleteWhenDone(final Process p, final File temp)
		{
		new Thread(new Runnable()
			{
			public void run()
				{
				try
					{
					p.waitFor();
					}
				catch(InterruptedException e)
					{
					}
				// The file is removed even if the wait was interrupted.
				temp.delete();
				}
			}).start();
		}

	/**
	 * Does nothing without a selection or when the save dialog is not approved; write errors are
	 * printed to standard error.
	 */
	void printToFile(String datablock)
		{
		ListSelectionModel sm = tablemodel.table.getSelectionModel();

		if (sm.isSelectionEmpty()) return;

		JFileChooser fc = getFileChooser();
		int returnVal = fc.showSaveDialog(frame);

		if (returnVal != JFileChooser.APPROVE_OPTION) return;

		File file = fc.getSelectedFile();
		try
			{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

			printSelection(sm,out,datablock);

			out.close();
			}
		catch(IOException k)
			{
			k.printStackTrace(System.err);
			}
		}

	/**
	 * Builds a modal dialog of four rows: command field, printer or file choice, detail level, and
	 * the Print and Cancel buttons.
	 */
	void printSelection()
		{
		final JDialog dlg = new JDialog(frame, "Print", true);
		dlg.getContentPane().setLayout( new GridLayout(4,1) );

		ButtonGroup typebg = new ButtonGroup();
		final JRadioButton printer = new JRadioButton("Printer", true);
		final JRadioButton file = new JRadioButton("File", false);
		typebg.add(printer);
		typebg.add(file);
		final JComboBox datablock = new JComboBox(datablockstrings);
		final JPanel typepanel = new JPanel();
		typepanel.add(printer);
		typepanel.add(file);

		// The command defaults to lp and is disabled while File is chosen, since file output uses
		// no command.
		final JTextField printcmd = new JTextField("lp",10);
		JPanel printcmdpanel = new JPanel();
		printcmdpanel.add(new JLabel("Command:"));
		printcmdpanel.add(printcmd);

		ButtonGroup buttons = new ButtonGroup();
		final JButton ok = new JButton("Print");
		JButton cancel = new JButton("Cancel");
		buttons.add(ok);
		buttons.add(cancel);
		JPanel buttonpanel = new JPanel();
		buttonpanel.add(ok);
		buttonpanel.add(cancel);

		dlg.getContentPane().add(printcmdpanel);
		dlg.getContentPane().add(typepanel);
		dlg.getContentPane().add(datablock);
		dlg.getContentPane().add(buttonpanel);

		printer.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
				printcmd.setEnabled(true);
				}
			});

		file.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
				printcmd.setEnabled(false);
				}
			});

		// The chosen detail label is passed as text; printSelection maps it back to its index.
		ok.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
				if (printer.getModel().isSelected())
					{
					printToPrinter(printcmd.getText(),(String)datablock.getSelectedItem());
					}
				else
					{
					printToFile((String)datablock.getSelectedItem());
					}
				// The dialog closes after either path, including when the file chooser was
				// cancelled.
				dlg.dispose();
				}
			});

		cancel.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
				dlg.dispose();
				}
			});

		dlg.pack();

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogsize = dlg.getSize();

		// Centres the dialog on screen: a 1920 by 1080 screen and a 300 by 200 dialog give the
		// location 810, 440.
		dlg.setLocation(screen.width/2 - dialogsize.width/2, screen.height/2 - dialogsize.height/2);

		// The dialog is modal, so this call blocks until Print or Cancel disposes it.
		dlg.setVisible(true);
		}

	/**
	 * Loads images/name.gif relative to this class; any failure, such as a missing resource,
	 * yields null, so the button or tree node simply has no icon.
	 */
	Icon getIcon(String nm)
	{
		try
			{
			return new ImageIcon(getClass().getResource("images/"+nm+".gif"));
			}
		catch(Exception e)
			{
			return null;
			}
		}

	/**
	 * Writes each selected packet as its table index, direction, connection and description, then
	 * optional structured fields and an optional hex dump.
	 */
	void printSelection(ListSelectionModel sm, OutputStream out, String datablock)
		throws IOException
	{
			int lcv;
			// Finds the label's index into the parallel dumppretty and dumpdatablockbytes arrays;
			// an unknown label leaves the index at 5, which selects the structure without any hex
			// bytes.
			for (lcv = 0; lcv < datablockstrings.length; lcv++)
				{
				if (datablockstrings[lcv].equals(datablock)) break;
				}

			PrintWriter pw = new PrintWriter(out);
			int maxsel = sm.getMaxSelectionIndex();
			int minsel = sm.getMinSelectionIndex();

			// Walks from the lowest to the highest selected index and skips unselected rows, so
			// gaps in the selection are handled.
			for (int lcv2 = minsel; lcv2 <= maxsel; lcv2++)
				{
				if (!sm.isSelectedIndex(lcv2)) continue;

				Packet pack = packets.get(lcv2);

				pw.println();
				pw.print(lcv2);
				pw.println(" From "+(pack.fromclient?"Client":"Server"));
				pw.println(pack.connection);
				pw.println(pack.desc);
				pw.println();

				// The structured view walks the decoded packet through SimpleTextPW, indenting
				// nested parts.
				if (dumppretty[lcv])
					{
					pack.writeablePacket.printToStructurally(new SimpleTextPW(pw));
					}
				pw.println();

				// A limit of zero prints no hex; otherwise at most that many leading bytes are
				// dumped.
				if (dumpdatablockbytes[lcv] > 0)
					{
					byte[] data = pack.packet.getData();
					int len = data.length;
					// For 10 lines of datablock the limit is 160 bytes, so a 64-byte packet prints
					// all 64 and a 500-byte one only the first 160.
					if (len > dumpdatablockbytes[lcv]) len = dumpdatablockbytes[lcv];
					pw.println(StringUtils.hexDump(data,0,len,0));
					pw.println();
					}
				}

			pw.flush();
			}

	/**
	 * Plays recorded traces back into a new window: the first argument names the packet factory
	 * class and every later one a trace file.
	 */
	public static void main(String[] argv)
		{
		if (argv.length < 2)
			{
			System.err.println("Usage: PVCGuiListener Packet-factory files...");
			return;
			}

		try
			{
			// Beans.instantiate with a null loader creates the factory from the class name, so the
			// factory class needs a public no-argument constructor.
			PVCPacketFactory factory = (PVCPacketFactory)Beans.instantiate(null, argv[0]);
			PVCGuiListener listener = new PVCGuiListener(factory, "Playback...", INFINITE, INFINITE);

			for (int lcv = 1; lcv < argv.length; lcv++)
				{
				File f = new File(argv[lcv]);

				// Missing files are skipped silently; an I/O error stops the loop and is printed.
				if (f.exists())
					{
					FileInputStream fin = new FileInputStream(f);
					PVCFileListener.playBack(fin, listener);
					}
				}
			}
		catch(ClassNotFoundException cnf)
			{
			cnf.printStackTrace();
			}
		catch(IOException ioe)
			{
			ioe.printStackTrace();
			}
		}

	/**
	 * Used as both memory limits, so the int running total can never exceed the high water mark
	 * and nothing is trimmed.
	 */
	private static int INFINITE = Integer.MAX_VALUE;

	/**
	 * Adds a tooltip with the cell's text to each rendered cell, so long connection or description
	 * values can be read in full.
	 */
	static class CustomTableRenderer extends DefaultTableCellRenderer
		{
		private static final long serialVersionUID = 6192034062530236206L;

		public CustomTableRenderer()
			{
			super();
			}

		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
			JComponent ret = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Error rows are recognised by their red background, so changing the error colour in
			// makeTable also changes this test.
			if (getBackground().equals(Color.red))
				{
				ret.setToolTipText("ERROR! "+(value != null ? value.toString() : ""));
				}
			else if (value != null)
				{
				ret.setToolTipText(value.toString());
				}

			return ret;
			}
		}

	/**
	 * Shows a packet's bytes as a hex dump in a text area and selects byte ranges in it.
	 */
	static class HM
	{
		JTextArea ta;
		HM(JTextArea jta)
		{
			ta = jta;
		}

		/**
		 * Replaces the whole text with a dump of every byte of the packet.
		 */
		public void packet(Packet p)
		{
			byte[] data = p.packet.getData();

			ta.setText(StringUtils.hexDump(data, 0, data.length, 0));
		}

		//   POS  HEX                   ASCII
		//   000: FE FF EE EE FE FE FE  ...?...
		//   .... ...................... ..............

		public void highlight(int startoffset, int endoffset)
		{
			try
				{
				int startline = startoffset / 16;
				int startcol = startoffset % 16;

				int pos = ta.getLineStartOffset(startline+1) + 5 + startcol*3;

				int endline = endoffset / 16;
				int endcol = endoffset % 16;

				// The end offset is exclusive; an end exactly on a row boundary, e.g. 32, is
				// treated as column 16 of the row before, so the selection does not spill into the
				// next line.
				if (endcol == 0)
				{
					endcol = 16;
					endline--;
				}

				// Uses 4 rather than 5, so the selection stops before the separator after the last
				// selected byte.
				int pos2 = ta.getLineStartOffset(endline+1) + 4 + endcol*3;

				ta.select(pos, pos2);
				}
			catch(BadLocationException e)
				{
				// An offset past the dump's last line clears the selection instead of leaving a
				// stale one.
				ta.select(0,0);
				e.printStackTrace();
				}
		}
	}

	/**
	 * Records a decoded field's name, value and position: the byte and bit where it starts and its
	 * length in bits.
	 */
	static class FieldObject
		{
		int byteoffset;
		int bitoffset;
		int bits;
		String name;
		String value;

		FieldObject(String n, String v, int byteo, int bito, int b)
			{
			name = n;
			value = v;
			byteoffset = byteo;
			bitoffset = bito;
			bits = b;
			}

		public String toString()
			{
			 // An empty value, as for nested parts and the root, shows the name alone; otherwise
			 // it shows name: value.
			 if (value.length() == 0)
				return name;
			else
				return name+": "+value;
			}
		}

	/**
	 * Builds the field tree of a decoded packet and keeps fieldlist in tree row order for searches
	 * by byte offset.
	 */
	class FM
		{
		DefaultTreeModel model;
		JTree tree;
		Vector fieldlist = new Vector();

		FM()
			{
			// The tree starts with a placeholder root until the first packet is selected.
			model = new DefaultTreeModel(new DefaultMutableTreeNode(new FieldObject("Listening", "<NO DATA>", 0,0,0), true));
			tree = new JTree(model);
			tree.setFont(sensiblefont);

			DefaultTreeCellRenderer render = new DefaultTreeCellRenderer();
			render.setOpenIcon(getIcon("packopen"));
			render.setLeafIcon(getIcon("field"));
			render.setClosedIcon(getIcon("packclosed"));
			tree.setCellRenderer(render);

			tree.addTreeSelectionListener(new TreeSelectionListener()
				{ public void valueChanged(TreeSelectionEvent e)
					{
					  // Selecting a node highlights the bytes it covers; no selection, no node, or
					  // a zero-bit field clears the hex selection.
					  TreePath p = e.getNewLeadSelectionPath();
					  if (p == null)
						{
						hexmodel.ta.select(0,0);
						return;
						}

					  DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();

					  if (n == null)
						{
						hexmodel.ta.select(0,0);
						return;
						}

					  FieldObject fo = (FieldObject)n.getUserObject();

					  // Zero-bit fields, such as parameters, occupy no bytes, so there is nothing
					  // to highlight.
					  if (fo.bits == 0)
						{
						hexmodel.ta.select(0,0);
						return;
						}

					  // The end rounds the field's last bit up to a whole byte: byte 2, bit 3 and
					  // 10 bits give (16+3+10+7)/8 = 4, so bytes 2 and 3 are highlighted.
					  hexmodel.highlight(fo.byteoffset,(((fo.byteoffset*8+fo.bitoffset+fo.bits)+7)/8));
					}
				});
			}

		/**
		 * Rebuilds the tree for a packet and reselects the rows that were selected before, so the
		 * same position stays selected when moving between packets of similar layout.
		 */
		public void packet(Packet p)
			{
			int minloc = tree.getMinSelectionRow();
			int maxloc = tree.getMaxSelectionRow();

			String ext = "";
			// Decodes on demand if the packet arrived without a writeable form, for example from a
			// saved file.
			if (p.writeablePacket == null) p.writeablePacket = getWriteablePacket(p.packet);
			if (!p.writeablePacket.isValid()) ext = " <Not Valid>";

			FieldObject root = new FieldObject(p.writeablePacket.getName()+ext, "", 0,0,0);
			DefaultMutableTreeNode rootnode = new DefaultMutableTreeNode(root);

			// Clears the list before the walk, so its order matches the rows of the new tree.
			fieldlist.setSize(0);
			PW pw = new PW(rootnode,0,0,fieldlist);
			p.writeablePacket.printToStructurally(pw);
			// The root spans every bit the walk consumed: ending at byte 12, bit 4 gives 100 bits.
			root.bits = 8*pw.byteoffset+pw.bitoffset;

			model.setRoot(rootnode);

			// getRowCount grows as rows expand, so this loop opens every nested level and not just
			// the first.
			for (int lcv = 0; lcv < tree.getRowCount(); lcv++)
				{
				tree.expandRow(lcv);
				}

			tree.setSelectionInterval(minloc, maxloc);
			}

		/**
		 * Selects the tree row of the last field whose byte range contains the offset, which
		 * favours the most deeply nested match.
		 */
		public void selectFieldForOffset(int offs)
		{
			Enumeration e = fieldlist.elements();

			// Counting starts at 1 because row 0 is the root; with every row expanded, row n holds
			// the n-th field added by PW.
			int idx = 1;
			int bestleaf = 0;

			while(e.hasMoreElements())
			{
				FieldObject f = (FieldObject)e.nextElement();
				// Covers bytes from the start up to start plus whole bytes of length, inclusive: a
				// 16-bit field at byte 4 matches offsets 4 through 6.
				if ((f.byteoffset <= offs) && ((f.bits/8)+f.byteoffset >= offs))
					{
					bestleaf = idx;
					}

				idx++;
			}

			for (int lcv = 0; lcv < tree.getRowCount(); lcv++)
				{
				tree.expandRow(lcv);
				}

			// If nothing matched, bestleaf stays 0 and the root is selected.
			tree.setSelectionInterval(bestleaf,bestleaf);
			tree.scrollRectToVisible( tree.getRowBounds(bestleaf));
		}

		public JTree getTree()
			{
			return tree;
			}
		}

	/**
	 * Searches packet data for a byte pattern typed as text, UTF-16 text, or a hex or decimal
	 * number, forwards or backwards from the current hex selection.
	 */
	class FindDialog
		{
		JDialog dlg;
		JTextField texty;
		boolean msb = true;
		boolean forewards = true;
		int type = STRING;
		boolean needeval = true; // set if we need an eval (meaning user input changed)
		/**
		 * The pattern built from the text by eval; it is never empty after eval runs.
		 */
		byte[] looky;

		void show()
			{
			dlg.setVisible(true);
			}

		FindDialog()
			{
			dlg = new JDialog(frame, "Find");
			Box box = Box.createVerticalBox();
			Box topbox = Box.createHorizontalBox();
			topbox.add(new JLabel("What:"));
			topbox.add(texty = new JTextField());
			box.add(topbox);
			// Pressing Enter in the text field runs Find Next.
			texty.addActionListener(new ActionListener()
				{ public void actionPerformed(ActionEvent e)
					{
					doNextAction();
					}
				});
			// Any edit marks the pattern stale so the next search rebuilds it.
			texty.getDocument().addDocumentListener(new DocumentListener()
				{ public void insertUpdate(DocumentEvent e)
					{
					needeval = true;
					}
				  public void removeUpdate(DocumentEvent e)
				  	{
				  	needeval = true;
				  	}
				  public void changedUpdate(DocumentEvent e)
				  	{
				  	needeval = true;
				  	}
				});

			box.add(Box.createVerticalBox());

			Box b2 = Box.createHorizontalBox();

			ButtonGroup bg = new ButtonGroup();
			// Byte order affects only the Unicode, Hex and Dec pattern types.
			ActionListener byteo = new ByteOrderListener();
			JRadioButton rb = new JRadioButton("MSB");
			rb.setActionCommand("msb");
			rb.addActionListener(byteo);
			rb.setSelected(true);
			bg.add(rb);
			JRadioButton rb2 = new JRadioButton("LSB");
			rb2.setActionCommand("lsb");
			rb2.addActionListener(byteo);
			bg.add(rb2);
			b2.add(new JButtonGroupPanel("Byte Order", bg));

			ButtonGroup bg2 = new ButtonGroup();
			ActionListener dir = new DirListener();
			JRadioButton rb3 = new JRadioButton("Forewards");
			rb3.setActionCommand("forewards");
			rb3.addActionListener(dir);
			rb3.setSelected(true);
			bg2.add(rb3);
			JRadioButton rb4 = new JRadioButton("Backwards");
			rb4.setActionCommand("backwards");
			rb4.addActionListener(dir);
			bg2.add(rb4);
			b2.add(new JButtonGroupPanel("Direction", bg2));

			ButtonGroup bg3 = new ButtonGroup();
			ActionListener typel = new TypeListener();
			JRadioButton rb5 = new JRadioButton("String");
			rb5.setActionCommand("string");
			rb5.addActionListener(typel);
			rb5.setSelected(true);
			bg3.add(rb5);
			JRadioButton rb6 = new JRadioButton("Unicode String");
			rb6.setActionCommand("unicode");
			rb6.addActionListener(typel);
			bg3.add(rb6);
			JRadioButton rb7 = new JRadioButton("Hex");
			rb7.addActionListener(typel);
			rb7.setActionCommand("hex");
			bg3.add(rb7);
			JRadioButton rb8 = new JRadioButton("Dec");
			rb8.addActionListener(typel);
			rb8.setActionCommand("dec");
			bg3.add(rb8);

			b2.add(new JButtonGroupPanel("Type", bg3));
			box.add(b2);

			box.add(Box.createVerticalBox());

			Box bot = Box.createHorizontalBox();

			JButton first = new JButton("First");
			first.addActionListener(new ActionListener()
				{ public void actionPerformed(ActionEvent e)
					{
					doFindFirst();
					}
				});
			bot.add(first);
			bot.add(Box.createHorizontalStrut(25));

			JButton next = new JButton("Next");
			next.addActionListener(new ActionListener()
				{ public void actionPerformed(ActionEvent e)
					{
					doFindNext();
					}
				});
			bot.add(next);
			bot.add(Box.createHorizontalStrut(25));

			JButton close = new JButton("Close");
			close.addActionListener(new ActionListener()
				{ public void actionPerformed(ActionEvent e)
					{
					dlg.setVisible(false);
					}
				});
			bot.add(close);

			box.add(bot);

			dlg.getContentPane().add(box, BorderLayout.CENTER);
			dlg.pack();
			}

		void doNextAction()
			{
			doFindNext();
			}

		/**
		 * Forwards starts at packet 0, byte 0; backwards starts at the last packet with an
		 * unlimited offset, so a match anywhere in it qualifies.
		 */
		void doFindFirst()
			{
			eval();

			if (forewards) findNextFrom(0,0);
			else findNextFrom(packets.length()-1,Integer.MAX_VALUE);
			}

		/**
		 * Continues from the hex selection of the selected packet, one byte past it in the search
		 * direction, so the current match is not found again.
		 */
		void doFindNext()
			{
			eval();

			ListSelectionModel sm = tablemodel.table.getSelectionModel();

			if (sm.isSelectionEmpty()) doFindFirst();
			else
				{
				int sel = tablemodel.table.getSelectedRow();
				// Converts the hex selection's start back into a byte offset, undoing highlight's
				// text layout.
				int offs = hexmodel.ta.getSelectionStart();
				try
					{
					int fline = hexmodel.ta.getLineOfOffset(offs);
					offs -= 4;
					fline--;
					offs -= hexmodel.ta.getLineStartOffset(fline+1);
					offs -= 1;
					offs = ((offs / 3) + (16 * fline));

					if (forewards)
						{
						offs += 1;
						}
					else
						{
						offs -= 1;
						}
					// Stepping back from byte 0 moves to the end of the previous packet; at the
					// first packet the row becomes -1, the backward loop runs zero times, and the
					// search ends with the beep.
					if (offs < 0)
						{
						sel--;
						offs = Integer.MAX_VALUE;
						}
					}
				catch(BadLocationException e)
					{
					// If the selection cannot be mapped, the search restarts at byte 0 of the
					// selected packet.
					offs = 0;
					}

				findNextFrom(sel, offs);
				}
			}

		/**
		 * Selecting the row first fires the table listener, which loads this packet into the hex
		 * and tree views before the field and bytes are selected.
		 */
		void foundAt(int row, int offset)
			{
			tablemodel.table.getSelectionModel().setSelectionInterval(row,row);
			tablemodel.table.scrollRectToVisible(tablemodel.table.getCellRect(row, 0, true));
			treemodel.selectFieldForOffset(offset);
			hexmodel.highlight(offset, offset + looky.length);
			}

		/**
		 * Scans packets in order, comparing the first byte and then the rest of the pattern at
		 * each offset; on no match it beeps twice.
		 */
		void findNextFrom(int startpacket, int startoffset)
			{
			byte[] data;

			if (forewards)
				{
				int maxpos = packets.length();
				for (int packet = startpacket; packet < maxpos; packet++)
					{
					// A packet whose data cannot be read is skipped.
					try
						{
						data = packets.get(packet).packet.getData();
						}
					catch(Exception e)
						{
						continue;
						}

					// The last offset tried is the data length minus the pattern length, so the
					// pattern never runs past the end; a start offset past that scans nothing in
					// this packet.
					scan: for (int offset = startoffset; offset <= (data.length - looky.length); offset++)
						{
						if (data[offset] == looky[0])
							{
							for (int look = 1; look < looky.length; look++)
								{
								if (data[offset+look] != looky[look]) continue scan;
								}

							foundAt(packet,offset);
							return;
							}
						}
					// Only the first packet honours the start offset; every later one is scanned
					// from byte 0.
					startoffset = 0;
					}
				}
			else
				{
				for (int packet = startpacket; packet >= 0; packet--)
					{
					try
						{
						data = packets.get(packet).packet.getData();
						}
					catch(Exception e)
						{
						continue;
						}

					// Scans from the last possible start down to 0.
					scan: for (int offset = (data.length - looky.length); offset >= 0; offset--)
						{
						if (data[offset] == looky[0])
							{
							for (int look = 1; look < looky.length; look++)
								{
								if (data[offset+look] != looky[look]) continue scan;
								}

							if (offset > startoffset) continue scan; // match lies past the start offset
							foundAt(packet,offset);
							return;
							}
						}
					// Only the first packet is limited by the start offset; earlier ones accept a
					// match anywhere.
					startoffset = Integer.MAX_VALUE;
					}
				}

			Toolkit.getDefaultToolkit().beep();
			Toolkit.getDefaultToolkit().beep();
			}

		/**
		 * Rebuilds the pattern only after the text, type or byte order changed.
		 */
		void eval()
			{
			if (!needeval) return;

			String str = texty.getText();

			switch(type)
				{
				case STRING:
					looky = new byte[str.length()];
					for (int lcv = 0; lcv < looky.length; lcv++)
						{
						// Each character is cast to a byte, which keeps only its low 8 bits.
						looky[lcv] = (byte)str.charAt(lcv);
						}
					break;

				case UNICODE:
					looky = new byte[str.length()*2];
					for (int lcv = 0; lcv < looky.length; lcv+=2)
						{
						// Each character becomes two bytes: 'A' (65) gives 0, 65 with MSB and 65,
						// 0 with LSB.
						int c = str.charAt(lcv/2);

						if (msb)
							{
							looky[lcv]   = (byte)(c/256);
							looky[lcv+1] = (byte)(c & 255);
							}
						else
							{
							looky[lcv+1] = (byte)(c/256);
							looky[lcv]   = (byte)(c & 255);
							}
						}
					break;

				case HEX:
					// Hex and Dec text is handed to StringUtils.getBytes with radix 16 or 10 and
					// the current byte order.
					looky = StringUtils.getBytes(str, 16, msb);
					break;

				case DEC:
					looky = StringUtils.getBytes(str, 10, msb);
					break;
				}

			// An empty pattern becomes a single zero byte, so the scans can always read looky[0].
			if (looky.length == 0)
				{
				looky = new byte[]{0};
				}

			needeval = false;
			}

		/**
		 * Either radio button sets the byte order from its action command and marks the pattern
		 * stale.
		 */
		class ByteOrderListener implements ActionListener
			{ public void actionPerformed(ActionEvent e)
				{
				if ("msb".equals(e.getActionCommand()))
					{
					msb = true;
					}
				else
					{
					msb = false;
					}
				needeval = true;
				}
			}


		/**
		 * Direction does not change the pattern, so the pattern is not marked stale.
		 */
		class DirListener implements ActionListener
			{ public void actionPerformed(ActionEvent e)
				{
				if ("forewards".equals(e.getActionCommand()))
					{
					forewards = true;
					}
				else
					{
					forewards = false;
					}
				}
			}

		/**
		 * Any command other than string, unicode or hex selects decimal.
		 */
		class TypeListener implements ActionListener
			{ public void actionPerformed(ActionEvent e)
				{
				if ("string".equals(e.getActionCommand()))
					{
					type = STRING;
					}
				else if ("unicode".equals(e.getActionCommand()))
					{
					type = UNICODE;
					}
				else if ("hex".equals(e.getActionCommand()))
					{
					type = HEX;
					}
				else
					{
					type = DEC;
					}
				needeval = true;
				}
			}
		}


	/**
	 * Presents the packets buffer as a six-column table and batches change events on a background
	 * thread.
	 */
	class TM extends AbstractTableModel
		{
		private static final long serialVersionUID = 3089690947478548635L;
		JTable table; // really stupid table model needs to know something about it's columns to coordinate view data with it

		public int getColumnCount()
			{
			return 6;
			}

		/**
		 * Rows always reflect the current buffer, which add may trim and the actions may replace
		 * or shrink.
		 */
		public int getRowCount()
			{
			return packets.length();
			}

		public Object getValueAt(int row, int column)
			{
			Packet pack = packets.get(row);
			Object ret;

			switch (column)
				{
				// Adding packetoffset keeps numbering stable after trimming: once 40 old packets
				// are dropped, row 0 shows 40.
				case 0: ret = new Integer(row+packets.packetoffset); break;
				// Formats milliseconds as seconds with three decimals: 12345 shows 12.345 and 5007
				// shows 5.007.
				case 1:
					StringBuilder sb = new StringBuilder();
					sb.append((int)(pack.time/1000));
					sb.append('.');
					int m = (int)(pack.time % 1000);
					if (m < 100) sb.append('0');
					if (m < 10) sb.append('0');
					sb.append(m);
					ret = sb.toString();
					break;
				// The In and Out strings are also what getCellRenderer tests to choose row
				// colours.
				case 2: ret = pack.fromclient ? "In" : "Out"; break;
				case 3: ret = Integer.valueOf(pack.packet.getData().length); break;
				case 4: ret = pack.connection; break;
				case 5: ret = pack.desc; break;
				default: ret = null;
				}

			return ret;
			}

		public String getColumnName(int column)
			{
			switch(column)
				{
				case 0: return "#";
				case 1: return "Time";
				case 2: return "Dir";
				case 3: return "Length";
				case 4: return "Connection";
				case 5: return "Description";
				default: return null;
				}
			}

		public Class getColumnClass(int column)
			{
			switch(column)
				{
				case 0: return Integer.class;
				case 1: return String.class;
				case 2: return String.class;
				case 3: return Integer.class;
				case 4: return String.class;
				case 5: return String.class;
				default: return null;
				}
			}

		/**
		 * Update table entry.
		 * @param since Entry which make in invalid
		 */
		void update(int since)
			{
			// Widens the pending range to include since; the range is empty while min exceeds max,
			// as with the initial -1 and -2. From empty, 7 gives 7 to 7, and then 9 gives 7 to 9.
			synchronized(updater)
				{
				if (updaterMin > updaterMax)
					{
					updaterMin = updaterMax = since;
					}
				else if (since > updaterMax)
					{
					updaterMax = since;
					}
				else if (since < updaterMin)
					{
					updaterMin = since;
					}

				updater.notify();	// wake updater
				}
			}

		/**
		 * Update entire table.
		 */
		void update()
			{
			// A full refresh overrides any pending range.
			synchronized(updater)
				{
				updateAll = true;
				updater.notify(); // wake updater
				}
			}

		/**
		 * Starts the single updater thread once; later calls, such as from a loaded or cloned
		 * buffer, reuse it.
		 */
		void startUpdater()
			{
			if (updater == null)
				{
				updater = new BGUpdater();
				updater.start();
				}
			}

		BGUpdater updater;
		/**
		 * Empty range markers; any min greater than max means no rows are pending.
		 */
		int updaterMin = -1; // lowest modified offset
		int updaterMax = -2; // highest modified offset
		boolean updateAll = true; // if set, update the whole table, ignore other stuff

		/**
		 * Turns the pending flags into table events, at most one batch per wake-up.
		 */
		class BGUpdater extends Thread
			{
			public void run()
				{
				for(;!isInterrupted();)
					{
					yield();
					// The short sleep lets several adds pile into one event.
					try{sleep(25);}catch(InterruptedException e){}
					// Checking the flags and entering wait under one lock means a request made
					// while the thread sleeps is still handled after the sleep.
					synchronized(this)
						{
						if (updateAll)
							{
							fireTableStructureChanged();
							updateAll = false;
							updaterMin = -1;
							updaterMax = -2;
							}
						else if (updaterMin <= updaterMax)
							{
							// Sizes from add are one past the new row's index, so size 1 becomes
							// row 0; rows 7 to 9 pending fire an insert of rows 6 to 8.
							fireTableRowsInserted(updaterMin-1, updaterMax-1);
							updateAll = false;
							updaterMin = -1;
							updaterMax = -2;
							}
						// Waits until the next update call notifies this thread.
						try{wait();}catch(InterruptedException e){}
						}
					}
				}
			}
		}

	/**
	 * Writes a decoded packet as indented text for printing: a dash line per field and a plus line
	 * per nested part.
	 */
	static class SimpleTextPW implements PacketWriter
		{
		PrintWriter writer;
		int indent;

		SimpleTextPW(PrintWriter pw)
			{
			writer = pw;
			}

		public synchronized void field(int bits, String tag, String name, String value)
			{
			writer.print(StringUtils.toStringIndent(new StringBuilder(), indent));
			writer.println("- "+name+" "+value);
			}

		/**
		 * Prints the nested part's name with its class's short name in brackets, padded toward
		 * column 50, then recurses one level deeper.
		 */
		public synchronized void userfield(String tag, String name, WriteablePacket wp)
			{
			String cls = wp.getClass().getName();

			cls = "["+cls.substring(cls.lastIndexOf(".")+1)+"]";

			writer.print(StringUtils.toStringIndent(new StringBuilder(), indent));
			String startpart = "+ "+name;
			// With indent 1 and name hdr, +space hdr is 5 characters, so 50 minus 5 minus 2 gives
			// 43 spaces before the class name.
			int space = 50 - (startpart.length()) - (2*indent);
			while(space-- > 0) cls = " "+cls;

			writer.println(startpart+cls);

			indent++;
			wp.printToStructurally(this);
			indent--;
			}

		public synchronized void paramfield(String tag, String name, String value)
			{
			field(0, tag, name, value+" <PARAM>");
			}

		/**
		 * Text output tracks no positions, so skipped bits print nothing.
		 */
		public synchronized void skip(int lcv)
			{
			}
		}

	/**
	 * Builds tree nodes from a packet walk while tracking the byte and bit position of each field.
	 */
	class PW implements PacketWriter
		{
		DefaultMutableTreeNode treenode;
		int byteoffset;
		int bitoffset;
		Vector fieldlist;

		PW(DefaultMutableTreeNode n, int byteo, int bito, Vector fieldlst)
			{
			treenode = n;
			byteoffset = byteo;
			bitoffset = bito;
			fieldlist = fieldlst;
			}

		/**
		 * Adds a leaf at the current position, advances by the field's bits and appends it to
		 * fieldlist.
		 */
		public void field(int bits, String tag, String name, String value)
			{
			FieldObject f = new FieldObject(name, value, byteoffset, bitoffset, bits);
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(f, false);
			treenode.add(n);
			skip(bits);
			fieldlist.addElement(f);
			}

		/**
		 * The part's entry is appended before its children, so fieldlist follows the tree's
		 * top-down row order.
		 */
		public void userfield(String tag, String name, WriteablePacket wp)
			{
			FieldObject f = new FieldObject(name, "", byteoffset, bitoffset, 0);
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(f, true);
			treenode.add(n);
			fieldlist.addElement(f);

			PW pw = new PW(n, byteoffset, bitoffset, fieldlist);
			wp.printToStructurally(pw);

			// The span is the child's end minus the start: from byte 3, bit 2 to byte 5, bit 6
			// gives 16 + 4 = 20 bits.
			f.bits = 8*(pw.byteoffset-byteoffset);
			f.bits += (pw.bitoffset-bitoffset);
			byteoffset = pw.byteoffset;
			bitoffset = pw.bitoffset;
			}

		/**
		 * Parameters take zero bits, so the position does not advance.
		 */
		public void paramfield(String tag, String name, String value)
			{
			field(0,tag,name,value+" <PARAM>");
			}

		/**
		 * Keeps bitoffset below 8: bit 5 plus 6 bits gives 11, so byte +1 and bit 3.
		 */
		public void skip(int lcv)
			{
			bitoffset += lcv;

			if (bitoffset >= 8)
				{
				byteoffset += bitoffset / 8;
				bitoffset %= 8;
				}
			}
		}

	/**
	 * Holds the packets shown in the table and drops the oldest ones when the data they hold
	 * passes a high water mark.
	 */
	class Packets implements Cloneable
		{
		Vector entries = new Vector(100, 100); // really inefficient if you add many packets
		int lowater;
		int hiwater;
		/**
		 * Running total of data bytes counted by add, reduced only when add trims the buffer.
		 */
		int memused;
		/**
		 * Number of packets trimmed from the front so far, added to row numbers for display.
		 */
		int packetoffset;

		Packets(int lowater, int highwater)
			{
			this.lowater = lowater;
			this.hiwater = highwater;
			// Ensures the updater thread runs before add sends its first update.
			tablemodel.startUpdater();
			}

		void add(Packet p)
			{
			entries.addElement(p);
			// Passes the new size, which the updater turns into the index of the inserted row.
			tablemodel.update(entries.size());

			byte[] data = p.packet.getData();

			if (data != null)
				{
				memused += data.length;

				// With hiwater 2000, lowater 1000 and 500-byte packets, the fifth pushes the total
				// to 2500; the first three are dropped to bring it to 1000.
				if (memused > hiwater)
					{
					Packet[] pe = new Packet[entries.size()];
					entries.copyInto(pe);
					int lcv = 0;

					while(memused > lowater)
						{
						byte[] d2 = pe[lcv++].packet.getData();
						if (d2 != null) memused -= d2.length;
						}

					packetoffset += lcv;
					// Builds a new vector of the kept packets rather than removing from the front
					// one by one.
					Vector kept = new Vector(pe.length-lcv,100);

					for(int lcv2 = lcv; lcv2 < pe.length; lcv2++)
						kept.addElement(pe[lcv2]);
					entries = kept;

					// Indexes of every row shift, so the whole table is refreshed.
					tablemodel.update();
					}
				}
			}

		int length()
			{
			return entries.size();
			}

		Packet get(int i)
			{
			return (Packet)entries.elementAt(i);
			}

		void remove(int i)
			{
			entries.removeElementAt(i);
			}

		/**
		 * Shares the Packet objects but copies the vector, so deleting in one window does not
		 * change the other's list.
		 */
		public Object clone() throws CloneNotSupportedException
			{
			Packets c = new Packets(lowater, hiwater);
			c.entries = (Vector)entries.clone();
			c.memused = memused;
			c.packetoffset = packetoffset;
			return c;
			}

		}

	class StartButton extends AbstractAction
		{
		private static final long serialVersionUID = 1035293737606627470L;

		StartButton()
			{
			super("Start");
			putValue(SMALL_ICON, getIcon("start"));
			}

		public void actionPerformed(ActionEvent e) {}
		}

	class StopButton extends AbstractAction
		{
		private static final long serialVersionUID = 3624007500397897410L;

		StopButton()
			{
			super("Stop");
			putValue(SMALL_ICON, getIcon("stop"));
			}

		public void actionPerformed(ActionEvent e) {}
		}

	class VerboseButton extends AbstractAction
		{
		private static final long serialVersionUID = 4884886048708178664L;

		VerboseButton()
			{
			super("Verbose");
			putValue(SMALL_ICON, getIcon("lots"));
			}

		public void actionPerformed(ActionEvent e) {}
		}

	class NormalButton extends AbstractAction
		{
		private static final long serialVersionUID = -6271863983208335216L;

		NormalButton()
			{
			super("Normal");
			putValue(SMALL_ICON, getIcon("some"));
			}

		public void actionPerformed(ActionEvent e) {}
		}

	class NoneButton extends AbstractAction
		{
		private static final long serialVersionUID = -6378781694227970047L;

		NoneButton()
			{
			super("Quiet");
			putValue(SMALL_ICON, getIcon("none"));
			}

		public void actionPerformed(ActionEvent e) {}
		}

	class ExitButton extends AbstractAction
		{
		private static final long serialVersionUID = 3681075693261799015L;

		ExitButton()
			{
			super("Exit");
			putValue(SMALL_ICON, getIcon("exit"));
			}

		public void actionPerformed(ActionEvent e)
			{
			System.exit(0);
			}
		}

	class CloseButton extends AbstractAction
		{
		private static final long serialVersionUID = -2471419651940269699L;

		CloseButton()
			{
			super("Close");
			putValue(SMALL_ICON, getIcon("close"));
			}

		/**
		 * Climbs from the toolbar button to its top-level container and disposes that window.
		 */
		public void actionPerformed(ActionEvent e)
			{
			Component c;
			Component parent = (Component)e.getSource();

			while ((c = parent.getParent()) != null)
				{
				parent = c;
				}

			((Window)parent).dispose();
			}
		}

	class SaveButton extends AbstractAction
		{
		private static final long serialVersionUID = -1192886656764129524L;

		SaveButton()
			{
			super("Save");
			putValue(SMALL_ICON, getIcon("save"));
			}

		/**
		 * Saves the whole buffer, not only the selected rows.
		 */
		public void actionPerformed(ActionEvent e)
			{
			JFileChooser fc = getFileChooser();
			int returnVal = fc.showSaveDialog(frame);

			if (returnVal == JFileChooser.APPROVE_OPTION)
				{
				saveTo(fc.getSelectedFile());
				}
			}
		}

	class OpenButton extends AbstractAction
		{
		private static final long serialVersionUID = 8246102506342819104L;

		OpenButton()
			{
			super("Open");
			putValue(SMALL_ICON, getIcon("open"));
			}

		/**
		 * Loading replaces this window's packets; see loadFrom.
		 */
		public void actionPerformed(ActionEvent e)
			{
			JFileChooser fc = getFileChooser();
			int returnVal = fc.showOpenDialog(frame);

			if (returnVal == JFileChooser.APPROVE_OPTION)
				{
				loadFrom(fc.getSelectedFile());
				}
			}
		}

	class HeadButton extends AbstractAction
		{
		private static final long serialVersionUID = -4576867437041092865L;

		HeadButton()
			{
			super("First");
			putValue(SMALL_ICON, getIcon("head"));
			}

		/**
		 * Clearing first makes the new selection fire the table listener, which locks scrolling
		 * and decodes the packet.
		 */
		public void actionPerformed(ActionEvent e)
			{
			tablemodel.table.clearSelection();

			if (tablemodel.table.getRowCount() > 0)
				{
				tablemodel.table.scrollRectToVisible(new Rectangle(0,0,0,0));
				tablemodel.table.addRowSelectionInterval(0,0);
				}
			}
		}

	class FootButton extends AbstractAction
		{
		private static final long serialVersionUID = -8813146377342642077L;

		FootButton()
			{
			super("Last");
			putValue(SMALL_ICON, getIcon("foot"));
			}

		/**
		 * Scrolls to the table's bottom edge before selecting the last row.
		 */
		public void actionPerformed(ActionEvent e)
			{
			tablemodel.table.clearSelection();
			int rc = tablemodel.table.getRowCount();

			if (rc > 0)
				{
				tablemodel.table.scrollRectToVisible(new Rectangle(0,tablemodel.table.getHeight()-1,0,0));
				tablemodel.table.addRowSelectionInterval(rc-1,rc-1);
				}
			}
		}

	class UnlockScrollButton extends AbstractAction
		{
		private static final long serialVersionUID = -2765579598598174923L;

		UnlockScrollButton()
			{
			super("Unlock");
			putValue(SMALL_ICON, getIcon("unlocked"));
			}

		/**
		 * Only unlocks; the next model change scrolls to the end again.
		 */
		public void actionPerformed(ActionEvent e)
			{
			setLockScroll(false);
			}
		}

	class FindButton extends AbstractAction
		{
		private static final long serialVersionUID = 3297909289711618126L;

		FindButton()
			{
			super("Find");
			putValue(SMALL_ICON, getIcon("find"));
			}

		/**
		 * One dialog per window is created on first use and reused, keeping its settings.
		 */
		public void actionPerformed(ActionEvent e)
			{
			if (finddialog == null) finddialog = new FindDialog();
			finddialog.show();
			}
		}

	class NewFrameButton extends AbstractAction
		{
		private static final long serialVersionUID = -6535905592446603559L;

		NewFrameButton()
			{
			super("Copy");
			putValue(SMALL_ICON, getIcon("newframe"));
			}

		/**
		 * Opens a window with unlimited limits, then swaps in a copy of this buffer and refreshes
		 * its table.
		 */
		public void actionPerformed(ActionEvent e)
			{
			try
				{
				PVCGuiListener pgl = new PVCGuiListener(getFactory(),frame.getTitle()+" #"+(numwindows+1),INFINITE, INFINITE);
				pgl.packets = (Packets)packets.clone();
				pgl.tablemodel.update();
				}
			catch(CloneNotSupportedException e2)
				{
				// this should never happen
				}
			}
		}

	class ZapButton extends AbstractAction
		{
		private static final long serialVersionUID = 4824582647190610660L;

		ZapButton()
			{
			super("Zap");
			putValue(SMALL_ICON, getIcon("zap"));
			}

		/**
		 * Removes from the highest index down so earlier removals do not shift indexes yet to be
		 * visited: with rows 2 and 5 selected, 5 goes first and 2 stays put.
		 */
		public void actionPerformed(ActionEvent e)
			{
			ListSelectionModel sm = tablemodel.table.getSelectionModel();
			int lcv;
			if (!sm.isSelectionEmpty())
				{
				int maxsel = sm.getMaxSelectionIndex();
				int minsel = sm.getMinSelectionIndex();
				for(lcv = maxsel; lcv >= minsel; lcv--)
					{
					if (sm.isSelectedIndex(lcv))
						{
						packets.remove(lcv);
						}
					}
				tablemodel.update();
				}
			}
		}

	class CropButton extends AbstractAction
		{
		private static final long serialVersionUID = 944091946737807016L;

		CropButton()
			{
			super("Crop");
			putValue(SMALL_ICON, getIcon("crop"));
			}

		/**
		 * Keeps only selected rows, again working from the end; with no selection every packet is
		 * removed.
		 */
		public void actionPerformed(ActionEvent e)
			{
			ListSelectionModel sm = tablemodel.table.getSelectionModel();
			int lcv;

			if (!sm.isSelectionEmpty())
				{
				for(lcv = tablemodel.table.getRowCount()-1; lcv >= 0; lcv--)
					{
					if (!sm.isSelectedIndex(lcv))
						{
						packets.remove(lcv);
						}
					}
				tablemodel.update();
				}
			else
				{
				// yikes, delete everything
				for(lcv = tablemodel.table.getRowCount()-1; lcv >= 0; lcv--)
					{
					packets.remove(lcv);
					}
				tablemodel.update();
				}
			}
		}

	class PrintButton extends AbstractAction
		{
		private static final long serialVersionUID = -2693841805468887017L;

		PrintButton()
			{
			super("Print");
			putValue(SMALL_ICON, getIcon("print"));
			}

		/**
		 * Opens the print dialog only when rows are selected.
		 */
		public void actionPerformed(ActionEvent e)
			{
			ListSelectionModel sm = tablemodel.table.getSelectionModel();
			if (!sm.isSelectionEmpty())
				{
				printSelection();
				}
			}
		}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
// VARIABLES
//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
	private static final long serialVersionUID = 361206194964575602L;

	/**
	 * Created with the instance, before the constructor body, so Packets can start its updater.
	 */
	TM tablemodel = new TM();
	transient FM treemodel;
	transient HM hexmodel;
	transient Packets packets;

	/**
	 * True stops new rows from scrolling the table into view.
	 */
	boolean lockScroll = true;
	AbstractAction unlockButton;

	/**
	 * Font.getFont takes the font from the named system property, falling back to 12-point
	 * Courier.
	 */
	Font sensiblefont = Font.getFont("com.jalnotor.cid.pvc.gui.Font", new Font("Courier", Font.PLAIN, 12));
	JTextArea loggy;
	JTabbedPane tabbedpane;
	JFrame frame;
	DateFormat datefmt;

	/**
	 * Static, so every window shares one chooser and its last directory.
	 */
	static JFileChooser filechooser;
	transient FindDialog finddialog;

	/**
	 * True only until the first window is constructed; decides which window gets the Log tab.
	 */
	private static boolean first = true;
	/**
	 * Counts windows whose close has not yet been handled; used to decide when to exit.
	 */
	private static int numwindows;
	private static String TMP_DIR = "/tmp";

	/**
	 * Labels in the print dialog; their positions index the two arrays below.
	 */
	final static String[] datablockstrings = new String[]
		{"No datablock", "Only datablock", "10 lines of datablock", "30 lines of datablock",  "All of datablock"};
	/**
	 * Whether each detail level prints the structured decode; the sixth entry serves an unmatched
	 * label.
	 */
	final static boolean[] dumppretty = new boolean[]
		{true, false, true, true, true, true};
	/**
	 * How many leading data bytes each level dumps in hex: 160 for ten lines of 16, 480 for
	 * thirty, zero for none.
	 */
	final static int[] dumpdatablockbytes = new int[]
		{0, Integer.MAX_VALUE, 10*16, 30*16, Integer.MAX_VALUE, 0};

	/**
	 * Pattern types for FindDialog.type, set by its TypeListener and read by eval.
	 */
	final static int STRING = 0;
	final static int UNICODE = 1;
	final static int HEX = 2;
	final static int DEC = 3;
	}
