/*
 * Builds a panel that stacks the buttons of a ButtonGroup in one vertical column, inside a titled
 * border with a 5-pixel inner margin.
 */
package com.jalnotor.cid.common.swing;

import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class JButtonGroupPanel extends JPanel {
  public JButtonGroupPanel( String title, ButtonGroup buttonGroup ) {
    TitledBorder outerBorder = new TitledBorder(null, title,
                                                TitledBorder.LEFT,
                                                TitledBorder.TOP);
    EmptyBorder innerBorder = new EmptyBorder( 5, 5, 5, 5 );
    Border border = new CompoundBorder( outerBorder, innerBorder );
    setBorder( border );

    Box buttons = Box.createVerticalBox();
    Enumeration b = buttonGroup.getElements();
    while ( b.hasMoreElements() ) {
      // Buttons are added in the group's enumeration order. The group itself is left unchanged, so
      // only one of its buttons can be selected at a time.
      buttons.add( (JComponent)b.nextElement() );
    }
    add( buttons );
  }
}
