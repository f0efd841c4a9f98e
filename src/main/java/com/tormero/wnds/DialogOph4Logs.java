/*
 * Shows a modal dialog that reads and clears the event logs and the reset counter of one OPH4
 * device over a serial port, prints the result in a text area, and can save that text to a file.
 * Each of the four device actions runs on its own new thread and follows the same order: check
 * that a port is selected, disable every component, connect, call the connection manager, clear
 * the connection, show a message, then re-enable. The address and extended address given to the
 * constructor are passed to every call.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.utils.FileChooserOverwrite;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DialogOph4Logs extends JDialog {

	private static final long serialVersionUID = 2452275196264482210L;

	private final JTextArea textArea;
	private final JComboBox<String> comboBoxPort;
	private final int adres;
	/**
	 * Passed to every device call; shown in the title only when the address is the OPH4 master
	 * address.
	 */
	private final byte ext_addr;

	public DialogOph4Logs(int adres, byte ext_addr) {
		super();

		textArea = new JTextArea();

		comboBoxPort = new JComboBox<>();

		this.adres = adres;
		this.ext_addr = ext_addr;

		this.setTitle(Lang.get("dlg_oph4_logs.title"));
		this.setMinimumSize(new Dimension(640, 480));
		this.setModal(true);
		this.setResizable(false);
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.setLocationRelativeTo(null);

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/elfon.png")));

		JLabel lblTitle = new JLabel(Lang.get("dlg_oph4_logs.titlelbl") + "_" + adres);
		// For a non-master address 5 the label ends in "_5"; for the master address a second
		// suffix with the extended address is added.
		if (adres == Frame.ADRES_OPH4_MASTER)
			lblTitle.setText(lblTitle.getText() + "_" + ext_addr);
		lblTitle.setHorizontalAlignment(JLabel.CENTER);

		textArea.setEditable(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 13));

		JButton btnRefreshPorts = new JButton(Lang.get("dlg_oph4_logs.btn_refreshports"));
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		refreshPorts();

		JButton btnLogsRead = new JButton(Lang.get("dlg_oph4_logs.btn_logread"));
		// Device actions run off the event thread so the window is not blocked while the
		// connection is in use; the two clearing actions ask for confirmation first.
		btnLogsRead.addActionListener(evt -> new Thread(this::readLogs).start());

		JButton btnLogsDel = new JButton(Lang.get("dlg_oph4_logs.btn_logdel"));
		btnLogsDel.addActionListener(evt -> {
			if (Main.yesNo(Lang.get("dlg_oph4_logs.q_reset_logs")))
				new Thread(this::clearLogs).start();
		});

		JButton btnResetsCountRead = new JButton(Lang.get("dlg_oph4_logs.btn_rescnt_read"));
		btnResetsCountRead.addActionListener(evt -> new Thread(this::readResetCounter).start());

		JButton btnResetsCountDel = new JButton(Lang.get("dlg_oph4_logs.btn_rescnt_del"));
		btnResetsCountDel.addActionListener(evt -> {
			if (Main.yesNo(Lang.get("dlg_oph4_logs.q_reset_resets")))
				new Thread(this::clearResetCounter).start();
		});

		JButton btnSaveToFile = new JButton(Lang.get("dlg_oph4_logs.btn_save_file"));
		btnSaveToFile.addActionListener(evt -> saveToFile());

		JPanel panelButtons = new JPanel();
		// Logs buttons sit in the left column and reset counter buttons in the right; the save
		// button tops the middle column, with empty panels below it as spacers.
		panelButtons.setLayout(new GridLayout(3, 3, 20, 10));
		panelButtons.add(new JLabel(Lang.get("dlg_oph4_logs.lbl_logs")));
		panelButtons.add(btnSaveToFile);
		panelButtons.add(new JLabel(Lang.get("dlg_oph4_logs.lbl_rescnt")));
		panelButtons.add(btnLogsRead);
		panelButtons.add(new JPanel());
		panelButtons.add(btnResetsCountRead);
		panelButtons.add(btnLogsDel);
		panelButtons.add(new JPanel());
		panelButtons.add(btnResetsCountDel);

		JPanel panelConn = new JPanel(new BorderLayout(15, 15));
		panelConn.add(new JLabel(Lang.get("dlg_oph4_logs.lbl_port")), BorderLayout.BEFORE_LINE_BEGINS);
		panelConn.add(comboBoxPort, BorderLayout.CENTER);
		panelConn.add(btnRefreshPorts, BorderLayout.AFTER_LINE_ENDS);

		JPanel panelBottom = new JPanel();
		panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.PAGE_AXIS));
		panelBottom.add(panelButtons);
		panelBottom.add(Box.createVerticalStrut(15));
		panelBottom.add(new JSeparator());
		panelBottom.add(Box.createVerticalStrut(15));
		panelBottom.add(panelConn);

		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout(10, 10));
		panelMain.setBorder(new EmptyBorder(10, 10, 10, 10));
		panelMain.add(lblTitle, BorderLayout.PAGE_START);
		panelMain.add(textArea, BorderLayout.CENTER);
		panelMain.add(panelBottom, BorderLayout.PAGE_END);

		this.add(panelMain);

		this.pack();
		this.setVisible(true);
		this.toFront();
	}

	/**
	 * Rebuilds the port list with no selection, then preselects the communication panel's port
	 * only in system programming mode.
	 */
	protected void refreshPorts() {
		ArrayList<String> porty = WindowManager.getInstance().getPorts();

		comboBoxPort.removeAllItems();
		for (int i = 0; i < porty.size(); i++) {
			comboBoxPort.addItem(porty.get(i));
		}
		comboBoxPort.setSelectedIndex(-1);

		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if (currentPort != null)
				comboBoxPort.setSelectedItem(currentPort);
		}
	}

	/**
	 * Depth-first walk that lists every component below the container, containers included, so
	 * nested panels and their children are all reached.
	 */
	private List<Component> getAllComponents(final Container c) {
		Component[] comps = c.getComponents();
		List<Component> compList = new ArrayList<>();
		for (Component comp : comps) {
			compList.add(comp);
			if (comp instanceof Container) {
				compList.addAll(getAllComponents((Container) comp));
			}
		}
		return compList;
	}

	/**
	 * Applies to the whole tree, including the port box, all buttons and the text area, so no
	 * second action can start while one is running.
	 */
	private void enabled(boolean e) {
		List<Component> vec = getAllComponents(this);

		for (Component c : vec)
			c.setEnabled(e);
	}

	private void saveToFile() {
		String str;

		// Text made only of whitespace counts as empty, and no file dialog is shown.
		if (textArea.getText().trim().isEmpty()) {
			Main.alert(Lang.get("dlg_oph4_logs.msg_textarea_empty"));
			return;
		}

		JFileChooser fileChooser = new FileChooserOverwrite();
		fileChooser.setApproveButtonText(Lang.get("save"));
		fileChooser.setDialogTitle(Lang.get("dlg_oph4_logs.btn_save_file"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(Lang.get("dlg_oph4_logs.filechooser_txtfile"),
				"txt");

		fileChooser.setFileFilter(filter);

		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen folder is stored in the window manager and used as the start folder the
			// next time.
			WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();

			// Carriage returns are dropped first so existing CRLF pairs are not doubled:
			// "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc", written as UTF-8.
			try {
				// write with CRLF line endings
				str = textArea.getText().replace("\r", "").replace("\n", "\r\n");
				byte[] data = str.getBytes(StandardCharsets.UTF_8);
				FileOutputStream fStream = new FileOutputStream(fileChooser.getSelectedFile());
				// The stream is closed even when the write throws; the exception then reaches the
				// handler below, which shows the I/O error.
				try {
					fStream.write(data);
				} finally {
					fStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Main.alert(Lang.get("io_err"), Lang.get("err"));

				return;
			}
		}
	}

	private void readLogs() {
		// The port check comes before disabling, so this early return leaves the controls usable.
		if (comboBoxPort.getSelectedIndex() == -1) {
			textArea.setText(Lang.get("err") + ": " + Lang.get("wybierz_port"));
			return;
		}
		enabled(false);
		try {
			ConnectionManager c = ConnectionManager.getInstance();
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			// A null result is reported with the no-data message instead of being printed.
			String data = c.readOph4Logs(adres, ext_addr);
			if (data == null)
				textArea.setText(Lang.get("dlg_oph4_logs.msg_nodata"));
			else
				textArea.setText(data);
			c.clearConnection();
		} catch (Exception e) {
			ConnectionManager.getInstance().clearConnection();
			e.printStackTrace();
			textArea.setText(Lang.get("dlg_oph4_logs.msg_err_oph4") + "\n" + e.getMessage());
		}
		enabled(true);
	}

	private void clearLogs() {
		if (comboBoxPort.getSelectedIndex() == -1) {
			textArea.setText(Lang.get("err") + ": " + Lang.get("wybierz_port"));
			return;
		}
		enabled(false);
		try {
			ConnectionManager c = ConnectionManager.getInstance();
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			c.clearOph4Logs(adres, ext_addr);
			c.clearConnection();
			// The success message is set only after both the device call and the disconnect have
			// returned without an exception.
			textArea.setText(Lang.get("dlg_oph4_logs.msg_deleted_logs"));
		} catch (Exception e) {
			ConnectionManager.getInstance().clearConnection();
			e.printStackTrace();
			textArea.setText(Lang.get("dlg_oph4_logs.msg_err_oph4") + "\n" + e.getMessage());
		}
		enabled(true);
	}

	/**
	 * Same sequence as reading the logs, but it asks for the reset counter, and a null reply shows
	 * the same no-data message.
	 */
	private void readResetCounter() {
		if (comboBoxPort.getSelectedIndex() == -1) {
			textArea.setText(Lang.get("err") + ": " + Lang.get("wybierz_port"));
			return;
		}
		enabled(false);
		try {
			ConnectionManager c = ConnectionManager.getInstance();
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			String data = c.readOph4ResetCounter(adres, ext_addr);
			if (data == null)
				textArea.setText(Lang.get("dlg_oph4_logs.msg_nodata"));
			else
				textArea.setText(data);
			c.clearConnection();
		} catch (Exception e) {
			ConnectionManager.getInstance().clearConnection();
			e.printStackTrace();
			textArea.setText(Lang.get("dlg_oph4_logs.msg_err_oph4") + "\n" + e.getMessage());
		}
		enabled(true);
	}

	private void clearResetCounter() {
		if (comboBoxPort.getSelectedIndex() == -1) {
			textArea.setText(Lang.get("err") + ": " + Lang.get("wybierz_port"));
			return;
		}
		enabled(false);
		try {
			ConnectionManager c = ConnectionManager.getInstance();
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			// Confirmation was already asked by the button; the success message appears only once
			// clearing and disconnecting have both returned.
			c.clearOph4ResetCounter(adres, ext_addr);
			c.clearConnection();

			textArea.setText(Lang.get("dlg_oph4_logs.msg_deleted_resets"));
		} catch (Exception e) {
			ConnectionManager.getInstance().clearConnection();
			e.printStackTrace();
			textArea.setText(Lang.get("dlg_oph4_logs.msg_err_oph4") + "\n" + e.getMessage());
		}
		enabled(true);
	}

}
