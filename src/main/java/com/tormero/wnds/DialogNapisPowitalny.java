/*
 * Provides a modal dialog for choosing and editing the welcome banner stored in the settings. The
 * combo box picks one of four modes: two standard ones with no custom text, one line, or two
 * lines. Its selection enables the matching text fields and clears them. When the dialog is shown,
 * thisShow loads the stored mode and text. The keyTyped handlers keep each line within 128 pixels,
 * using the font widths from CharByteUtil, and keep both lines together within 98 characters,
 * while updating the remaining-pixel labels. btnOK writes the result back through setBanner and
 * closes the dialog.
 */
package com.tormero.wnds;

import com.tormero.main.Lang;
import com.tormero.settings.CharByteUtil;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class DialogNapisPowitalny extends javax.swing.JDialog {

    private static final long serialVersionUID = -7291132750306793591L;
    /**
     * Each mode is identified by its localized display text from Lang. That same text is compared
     * everywhere and passed to setBanner as the banner type.
     */
    private final JComboBox<String> comboLinie = new JComboBox<>();
    private final JTextField textLinia1 = new JTextField();
    private final JTextField textLinia2 = new JTextField();
    private final JButton btnZatwierdz = new JButton();
    private final JLabel lblPozostaloPikseli1 = new JLabel();
    private final JLabel lblPozostaloPikseli2 = new JLabel();
    /**
     * Show the pixels still free on each line, out of 128.
     */
    private final JLabel lblIloscPikseli1 = new JLabel();
    private final JLabel lblIloscPikseli2 = new JLabel();
    private final JLabel lblKomunikat = new JLabel();

    public DialogNapisPowitalny() {
        super.setModal(true);
        super.setAlwaysOnTop(true);
        super.setModalityType(ModalityType.APPLICATION_MODAL);
        super.setIconImage(Toolkit.getDefaultToolkit().getImage( getClass().getResource("/elfon.png")));
        super.setTitle(Lang.get("dlg_np_title"));

        // Registered before setVisible, so thisShow runs when the modal dialog first appears and
        // fills in the stored banner.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                DialogNapisPowitalny.this.thisShow();
            }
        });

        comboLinie.setModel(new DefaultComboBoxModel<>(new String[] { Lang.get("std1"), Lang.get("std2"), Lang.get("jedna_linia"), Lang.get("dwie_linie")}));
        comboLinie.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                // Any mode change wipes both lines and resets both counters to 128. Only the
                // one-line and two-line modes enable text entry, and the second field only in
                // two-line mode.
                if (DialogNapisPowitalny.this.comboLinie.getSelectedItem().toString().equals(Lang.get("jedna_linia"))) {
                    DialogNapisPowitalny.this.textLinia1.setEnabled(true);
                    DialogNapisPowitalny.this.textLinia2.setEnabled(false);
                    DialogNapisPowitalny.this.textLinia1.setText("");
                    DialogNapisPowitalny.this.textLinia2.setText("");
                } else if (DialogNapisPowitalny.this.comboLinie.getSelectedItem().toString().equals(Lang.get("dwie_linie"))) {
                    DialogNapisPowitalny.this.textLinia1.setEnabled(true);
                    DialogNapisPowitalny.this.textLinia2.setEnabled(true);
                    DialogNapisPowitalny.this.textLinia1.setText("");
                    DialogNapisPowitalny.this.textLinia2.setText("");
                } else if ((DialogNapisPowitalny.this.comboLinie.getSelectedItem().toString().equals(Lang.get("std1"))) || (DialogNapisPowitalny.this.comboLinie.getSelectedItem().toString().equals(Lang.get("std2")))) {
                    DialogNapisPowitalny.this.textLinia1.setEnabled(false);
                    DialogNapisPowitalny.this.textLinia2.setEnabled(false);
                    DialogNapisPowitalny.this.textLinia1.setText("");
                    DialogNapisPowitalny.this.textLinia2.setText("");
                }
                DialogNapisPowitalny.this.lblIloscPikseli1.setText("128");
                DialogNapisPowitalny.this.lblIloscPikseli2.setText("128");
            }
        });

        textLinia1.setEnabled(false);
        // A click on an enabled field sets its text colour back to black.
        textLinia1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (DialogNapisPowitalny.this.textLinia1.isEnabled()) {
                    DialogNapisPowitalny.this.textLinia1.setForeground(Color.black);
                }
            }
        });
        // keyTyped fires before the typed character is inserted, so textLinia1Key sees the field's
        // text without the new character.
        textLinia1.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                DialogNapisPowitalny.this.textLinia1Key(evt);
            }
        });

        textLinia2.setEnabled(false);
        textLinia2.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (DialogNapisPowitalny.this.textLinia2.isEnabled()) {
                    DialogNapisPowitalny.this.textLinia2.setForeground(Color.black);
                }
            }
        });
        textLinia2.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                DialogNapisPowitalny.this.textLinia2Key(evt);
            }
        });
        btnZatwierdz.setText(Lang.get("zatwierdz"));
        btnZatwierdz.addActionListener((ActionEvent evt) -> DialogNapisPowitalny.this.btnOK());

        lblPozostaloPikseli1.setText(Lang.get("dlg_np_pxleft"));

        lblPozostaloPikseli2.setText(Lang.get("dlg_np_pxleft"));

        lblIloscPikseli1.setText("128");

        lblIloscPikseli2.setText("128");

        lblKomunikat.setText(Lang.get("dlg_np_komunikat"));

        GroupLayout dialogPowitalnyLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(dialogPowitalnyLayout);
        dialogPowitalnyLayout.setHorizontalGroup(
        	dialogPowitalnyLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(Alignment.TRAILING, dialogPowitalnyLayout.createSequentialGroup()
        			.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        			.addComponent(btnZatwierdz, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
        			.addContainerGap())
        		.addGroup(dialogPowitalnyLayout.createSequentialGroup()
        			.addGap(19)
        			.addGroup(dialogPowitalnyLayout.createParallelGroup(Alignment.LEADING)
        				.addComponent(lblKomunikat)
        				.addGroup(dialogPowitalnyLayout.createSequentialGroup()
        					.addGroup(dialogPowitalnyLayout.createParallelGroup(Alignment.LEADING, false)
        						.addComponent(textLinia1)
        						.addComponent(textLinia2)
        						.addComponent(comboLinie, 0, 176, Short.MAX_VALUE))
        					.addGap(30)
        					.addGroup(dialogPowitalnyLayout.createParallelGroup(Alignment.LEADING, false)
        						.addGroup(dialogPowitalnyLayout.createSequentialGroup()
        							.addComponent(lblPozostaloPikseli2)
        							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        							.addComponent(lblIloscPikseli2))
        						.addGroup(dialogPowitalnyLayout.createSequentialGroup()
        							.addComponent(lblPozostaloPikseli1)
        							.addPreferredGap(ComponentPlacement.RELATED)
        							.addComponent(lblIloscPikseli1)))))
        			.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        dialogPowitalnyLayout.setVerticalGroup(
        	dialogPowitalnyLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(dialogPowitalnyLayout.createSequentialGroup()
        			.addContainerGap()
        			.addComponent(lblKomunikat)
        			.addGap(36)
        			.addComponent(comboLinie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			.addGap(37)
        			.addGroup(dialogPowitalnyLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(textLinia1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(lblPozostaloPikseli1)
        				.addComponent(lblIloscPikseli1))
        			.addGap(18)
        			.addGroup(dialogPowitalnyLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(textLinia2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(lblPozostaloPikseli2)
        				.addComponent(lblIloscPikseli2))
        			.addPreferredGap(ComponentPlacement.RELATED, 78, Short.MAX_VALUE)
        			.addComponent(btnZatwierdz, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
        			.addContainerGap())
        );

        // The GroupLayout above sizes the dialog through pack. setVisible on this modal dialog
        // then blocks until btnOK disposes it.
        pack();
        super.setVisible(true);
    }

    public void thisShow() {
        Settings m = MasterSettings.getSettingsInstance();
        String banner_type = m.locList.getBannerType();
        int MAX_PIX = 128; //maksymalna liczba pikseli na tablicy lub linii
        // Selecting the mode first matters. If the selection changes, the item listener clears the
        // fields, so the stored text has to be filled in after this call.
        comboLinie.setSelectedItem(banner_type);
        CharByteUtil chUtil = new CharByteUtil();
        // The standard modes have no custom text, so both counters show the full 128.
        if ((banner_type.equals(Lang.get("std1"))) || (banner_type.equals(Lang.get("std2")))) {
            this.textLinia1.setText("");
            this.textLinia2.setText("");
            lblIloscPikseli1.setText(Integer.valueOf(MAX_PIX).toString());
            lblIloscPikseli2.setText(Integer.valueOf(MAX_PIX).toString());
        } else if (banner_type.equals(Lang.get("jedna_linia"))) {
            textLinia1.setText(m.locList.getLine1Banner());
            // Counts pixels with the getPixelsCount overload that takes no font table, whereas the
            // key handlers pass the table for the selected mode.
            int pixels = chUtil.getPixelsCount(textLinia1.getText());
            lblIloscPikseli1.setText(Integer.valueOf(MAX_PIX - pixels).toString());
        } else if (banner_type.equals(Lang.get("dwie_linie"))) {
            textLinia1.setText(m.locList.getLine1Banner());
            textLinia2.setText(m.locList.getLine2Banner());
            int pixels = chUtil.getPixelsCount(textLinia1.getText());
            lblIloscPikseli1.setText(Integer.valueOf(MAX_PIX - pixels).toString());
            pixels = chUtil.getPixelsCount(textLinia2.getText());
            lblIloscPikseli2.setText(Integer.valueOf(MAX_PIX - pixels).toString());
        }
    }

    public void btnOK() {
        String banner_l1 = null;
        String banner_l2 = null;
        String curr_banner_type;
        curr_banner_type = comboLinie.getSelectedItem().toString();
        if ((comboLinie.getSelectedItem().toString().equals(Lang.get("std1"))) 
        	|| (comboLinie.getSelectedItem().toString().equals(Lang.get("std2")))) {
            banner_l1 = null;
            banner_l2 = null;
        } else if (comboLinie.getSelectedItem().toString().equals(Lang.get("dwie_linie"))) {
            if ((this.textLinia1.getText().isEmpty())) {
                banner_l1 = null;
            } else {
                banner_l1 = textLinia1.getText();
            }
            if ((this.textLinia2.getText().isEmpty())) {
                banner_l2 = null;
            } else {
                banner_l2 = textLinia2.getText();
            }
        } else if (comboLinie.getSelectedItem().toString().equals(Lang.get("jedna_linia"))) {
            if ((this.textLinia1.getText().isEmpty())) {
                banner_l1 = null;
            } else {
                banner_l1 = textLinia1.getText();
            }
        }
        // The mode's display string is saved together with the lines. thisShow later matches that
        // string against the combo items.
        MasterSettings.getSettingsInstance().locList.setBanner(banner_l1, banner_l2, curr_banner_type);
        dispose();
    }

    /**
     * Runs before the typed character reaches the field. It adds the new character's width to the
     * current text width, compares that with the limits, and either updates the counter or changes
     * the event's key character.
     */
    public void textLinia1Key(KeyEvent evt) {
        int max_char = 98; //maksymalna liczba znaków na naszych tablicach
        int max_pix = 128; //maksymalna liczba pikseli na tablicy lub linii
        int typed_char1 = textLinia1.getText().length();
        // The 98-character limit covers both lines together, so the second field's length is
        // included.
        int typed_char2 = textLinia2.getText().length();
        CharByteUtil chUtil = new CharByteUtil();
        // Character widths come from a table chosen by the selected mode's text.
        byte[] char_widths_font = chUtil.get_font(comboLinie.getSelectedItem().toString());
        // In one-line mode, text left in the second field does not count toward the shared limit.
        if (comboLinie.getSelectedItem().toString().equals(Lang.get("jedna_linia"))) {
            typed_char2 = 0;
        }
        int last_char_width = 0;
        // Printable ASCII and characters accepted by isCharValid get their font width. Backspace
        // passes with width 0, and any other key returns early, leaving the counter untouched.
        if ((evt.getKeyChar() >= 32 && evt.getKeyChar() < 128) //ASCII  code
        	|| chUtil.isCharValid(evt.getKeyChar())) {//Polish code
            last_char_width = chUtil.getCharWidth(evt.getKeyChar(), char_widths_font);
        } else if (evt.getKeyChar() != '\b') {//it's not our char nor a BackSpace
            return;
        }
        int pixels = chUtil.getPixelsCount(textLinia1.getText(), char_widths_font);
        // For backspace, the character count drops by one before the limit checks. The pixel total
        // is still that of the text before deletion.
        typed_char1 = typed_char1 - ((evt.getKeyChar() == '\b') ? 1 : 0);
        if (typed_char1 + typed_char2 + 1 <= max_char
        	&& pixels + last_char_width <= max_pix) {
            pixels = pixels + last_char_width;
            lblIloscPikseli1.setText(Integer.toString(max_pix - pixels));
        } else if (pixels + last_char_width <= max_pix
        	&& typed_char1 + typed_char2 + 1 > max_char) {
            //to usuwane są znaki
            String str = textLinia1.getText().substring(0, typed_char1 - 1);
            // Character limit hit while pixels still fit. For example, 60+38+1 = 99 > 98. The
            // field loses its last character, and the event's key character is set to that
            // character, so the key's insertion brings it back instead of the typed one.
            evt.setKeyChar(textLinia1.getText().charAt(typed_char1 - 1));
            textLinia1.setText("");
            textLinia1.setText(str);
        } else if (pixels + last_char_width > max_pix) {
            //brak znaków
            String str = textLinia1.getText().substring(0, typed_char1 - 1);
            // Pixel limit hit. For example, 120 px plus a 10 px character is 130 > 128. The same
            // swap keeps the previous text in place of the typed character.
            evt.setKeyChar(textLinia1.getText().charAt(typed_char1 - 1));
            textLinia1.setText("");
            textLinia1.setText(str);
            // The counter is computed from the text before this key, for example 128 - 120 = 8.
            lblIloscPikseli1.setText(Integer.toString(max_pix - pixels));
        }
    }

    /**
     * Mirrors textLinia1Key for the second line. This line's width is checked against 128 px, and
     * both lines together against 98 characters.
     */
    public void textLinia2Key(KeyEvent evt) {
        // Only two-line mode uses this field, so keys in any other mode skip all counting.
        if (!comboLinie.getSelectedItem().toString().equals(Lang.get("dwie_linie"))) {
            return;
        }
        int max_char = 98; //maksymalna liczba znaków na naszych tablicach
        int max_pix = 128; //maksymalna liczba pikseli na tablicy lub linii
        int typed_char1 = textLinia1.getText().length();
        int typed_char2 = textLinia2.getText().length();
        CharByteUtil chUtil = new CharByteUtil();
        byte[] char_widths_font = chUtil.get_font(comboLinie.getSelectedItem().toString());
        int last_char_width = 0;
        if ((evt.getKeyChar() >= 32 && evt.getKeyChar() < 128) //ASCII  code
        	|| chUtil.isCharValid(evt.getKeyChar())) {//Polish code
            last_char_width = chUtil.getCharWidth(evt.getKeyChar(), char_widths_font);
        } else if (evt.getKeyChar() != '\b') {//it's not our char nor a BackSpace
            return;
        }
        int pixels = chUtil.getPixelsCount(textLinia2.getText(), char_widths_font);
        typed_char2 = typed_char2 - ((evt.getKeyChar() == '\b') ? 1 : 0);
        if (typed_char1 + typed_char2 + 1 <= max_char
        	&& pixels + last_char_width <= max_pix) {
            pixels = pixels + last_char_width;
            lblIloscPikseli2.setText(Integer.toString(max_pix - pixels));
        } else if (pixels + last_char_width <= max_pix
        		&& typed_char1 + typed_char2 + 1 > max_char) {
            //to usuwane są znaki
            String str = textLinia2.getText().substring(0, typed_char2 - 1);
            // Character limit reached with pixels to spare. The last character is taken off, and
            // the event re-inserts it in place of the typed key.
            evt.setKeyChar(textLinia2.getText().charAt(typed_char2 - 1));
            textLinia2.setText("");
            textLinia2.setText(str);
        } else if (pixels + last_char_width > max_pix) {
            //brak znaków
            String str = textLinia2.getText().substring(0, typed_char2 - 1);
            evt.setKeyChar(textLinia2.getText().charAt(typed_char2 - 1));
            textLinia2.setText("");
            textLinia2.setText(str);
            lblIloscPikseli2.setText(Integer.toString(max_pix - pixels));
        }
    }
}
