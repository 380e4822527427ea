/*
 * Draws a four-column, five-row calculator into an offscreen image and runs a left-to-right
 * arithmetic state machine on BigDecimal values. Mouse and key presses are mapped to an index into
 * buttonLabels, which buttonClicked interprets. render then redraws the display and buttons into
 * the buffer, and repaint copies the buffer to the screen. The button rectangles and the buffer
 * depend on the component size, so setBounds recomputes the rectangles and drops the buffer, and
 * paintComponent recreates it.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Calculator extends JComponent {

  private Image bufferImg        = null;

  /**
   * Index of the button drawn as pressed, or -1 for none.
   */
  private int pressedBtn         = -1;
  /**
   * One rectangle per label, in the same order as buttonLabels. Null until the first setBounds.
   */
  private Rectangle[] buttons    = null;
  /**
   * Y coordinate where the display strip ends and the button grid begins.
   */
  private int fieldBottom        = 0;
  /**
   * Text shown in the display, which is also the right operand being typed.
   */
  private String currentVal      = "0";

  private int numCols = 4;
  /**
   * Read row by row, four to a row. The null entry is a blank button that draws no label and does
   * nothing.
   */
  private String[] buttonLabels = {
    "M+",
    "MR",
    null,
    "C",

    "7",
    "8",
    "9",
    "X",

    "4",
    "5",
    "6",
    "/",

    "1",
    "2",
    "3",
    "+",

    ".",
    "0",
    "=",
    "-"
  };

  /**
   * Left operand, taken from the display when a new number starts after an operator.
   */
  private BigDecimal lastVal = null;
  private BigDecimal memoryVal = null;
  /**
   * Label of the pending operator, or null when none is pending.
   */
  private String currentOperation = null;
  /**
   * True right after an operator. The next digit, '.' or MR then moves the display into lastVal
   * and starts a new number.
   */
  private boolean startingNewOperation = false;

  public Calculator() {

    addMouseListener(new CalcMouseListener());
    addKeyListener(new CalcKeyListener());

  }


  /**
   * Lets the component take keyboard focus so that CalcKeyListener receives keys.
   */
  public boolean isFocusTraversable() { return true; }

  private int getClickedButton(Point p) {
    if(buttons==null) return -1;
    for(int i=0;i<buttons.length;++i) {
      if(buttons[i].contains(p)) return i;
    }
    return -1;
  }

  /**
   * Enter maps to '=', '*' maps to 'X', and letters are upper-cased, so 'c' clears and 'x'
   * multiplies. Keys that match no label return -1.
   */
  private int getTypedButton(KeyEvent evt) {
    char ch = evt.getKeyChar();
    if( evt.getKeyCode()==KeyEvent.VK_ENTER ) ch='=';
    if(buttons==null) return -1;
    if(ch=='*') { ch = 'X'; }
    String chs = String.valueOf(ch);
    chs=chs.toUpperCase();
    for(int i=0;i<buttons.length;++i) {
      if(buttonLabels[i]==null) continue;
      if(buttonLabels[i].equals(chs)) return i;
    }
    return -1;
  }

  class CalcKeyListener implements KeyListener {

    public void keyPressed(KeyEvent evt) {
      int btn = getTypedButton(evt);
      if(btn<0) return;
      pressedBtn=btn;
      render();
      repaint();
      buttonClicked(btn);
      // The highlight is cleared in a later event-queue task, which pauses 100 ms on the event
      // thread before redrawing.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          pressedBtn=-1;
          try {
            Thread.sleep(100);
          }
          catch(Exception e) {
          }
          render();
          repaint();
        }
      });
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
    }

  }

  class CalcMouseListener extends MouseAdapter {

    public void mousePressed( MouseEvent e ) {
      int oldPressedBtn = pressedBtn;
      pressedBtn = getClickedButton(e.getPoint());
      if(pressedBtn!=oldPressedBtn) {
        render();
        repaint();
      }
    }

    /**
     * A click counts only when the release lands on the same button as the press, so dragging off
     * a button cancels it.
     */
    public void mouseReleased(MouseEvent e) {
      int pressedBtn2 = getClickedButton(e.getPoint());
      if(pressedBtn2>=0) {
        if(pressedBtn2==pressedBtn) {
          buttonClicked(pressedBtn);
        }
      }
      pressedBtn = -1;
      render();
      repaint();
    }

    public void mouseExited(MouseEvent e) {
      pressedBtn = -1;
      render();
      repaint();
    }
  }

  private void buttonClicked( int buttonNum ) {
    String btn = buttonLabels[buttonNum];
    if(btn==null) return;
    btn=btn.toUpperCase();
    char btnc = btn.charAt(0);
    switch(btnc) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // Trace of 7 + 2 =: '7' turns "0" into "7"; '+' sets the flag and the operator; '2' moves
        // 7 into lastVal and shows "2"; '=' computes 7 + 2 and shows "9".
        if(startingNewOperation) {
          lastVal = new BigDecimal(currentVal);
          currentVal="";
          startingNewOperation = false;
        }
        // Only one leading zero is dropped: "0" then '5' gives "5", and "0." then '5' gives ".5",
        // which BigDecimal still parses.
        if(currentVal.startsWith("0"))
          currentVal=currentVal.substring(1);
        currentVal+=btn;
        break;

      case '.':
        if(startingNewOperation) {
          lastVal = new BigDecimal(currentVal);
          currentVal="0";
          startingNewOperation = false;
        }
        if ( currentVal.indexOf('.') < 0 ) {
          currentVal=currentVal+'.';
        }
        break;
      case 'M':
        // M+ replaces the memory with the displayed value.
        if(btn.equals("M+")) {
          memoryVal = new BigDecimal(currentVal);
        }
        else if(btn.equals("MR")) {
          if(startingNewOperation) {
            lastVal = new BigDecimal(currentVal);
            currentVal="";
            startingNewOperation = false;
          }
          if(memoryVal==null) {
            currentVal = "0";
          }
          else {
            currentVal = memoryVal.toString();
          }
        }
        break;
      // C resets the display and the pending operator but keeps the memory and lastVal.
      case 'C':
        currentVal = "0";
        currentOperation = null;
        break;

      case '=':
        // If an operator was just pressed with no second number, nothing is computed and the
        // operator is dropped.
        if(currentOperation!=null && !startingNewOperation) {
          currentVal = compute(lastVal,new BigDecimal(currentVal),currentOperation);
        }
        currentOperation = null;
        break;

      case '/':
      case 'X':
      case '+':
      case '-':
        // A pending operation is applied first, so 7 + 2 - shows 9 before the minus takes effect,
        // which gives left-to-right evaluation.
        if(currentOperation != null && !startingNewOperation) {
          currentVal = compute(lastVal,new BigDecimal(currentVal),currentOperation);
        }
        startingNewOperation = true;
        currentOperation = btn;
        break;
    }
  }

  private String compute(BigDecimal num1,BigDecimal num2,String op) {
    if(op.equals("X")) return num1.multiply(num2).toString();
    if(op.equals("/")) {
      try {
        // Quotients keep ten decimal places rounded half-up, so 1 / 3 gives 0.3333333333. Division
        // by zero throws, and the result becomes "0".
        return num1.divide(num2,10,BigDecimal.ROUND_HALF_UP).toString();
      }
      catch(ArithmeticException e) {
        System.err.println("division failed: "+e.getMessage());
        return "0";
      }
    }
    if(op.equals("+")) return num1.add(num2).toString();
    if(op.equals("-")) return num1.subtract(num2).toString();
    System.err.println("unknown operation: "+op);
    return "0";
  }

  private void calcButtons(Dimension sz) {
    FontMetrics fm = getFontMetrics(getFont());
    Rectangle[] btns = new Rectangle[buttonLabels.length];
    // numRows is the ceiling of labels over columns: 20 / 4 = 5.
    int numRows = btns.length / numCols;
    if(btns.length % numCols != 0) numRows++;
    int r = 0;
    int c = 0;
    fieldBottom = fm.getAscent() + fm.getDescent() + 5;
    // With a 130x180 size and a font whose ascent plus descent is 15, fieldBottom is 20 and each
    // cell is 32x32. Each button is then 29x29, inset by 2.
    int bh = Math.max(10,(sz.height-fieldBottom) / numRows);
    int bw = Math.max(10,sz.width/numCols);
    for(int i=0;i<btns.length;++i) {
      btns[i] = new Rectangle(c*bw + 2, r*bh + 2 + fieldBottom, bw-3,bh-3);
      c++;
      if(c==numCols) { r++; c=0; }
    }
    buttons = btns;
  }

  public void setBounds( int nx, int ny, int nw, int nh ) {
    super.setBounds(nx,ny,nw,nh);
    bufferImg = null;
    calcButtons(getSize());
    repaint();
  }

  /**
   * createImage can return null before the component is displayable, hence the second check.
   */
  public void paintComponent(Graphics g) {
    if(bufferImg==null) {
      Dimension mySize = getSize();
      bufferImg = createImage(mySize.width,mySize.height);
      render();
    }
    if(bufferImg!=null) g.drawImage( bufferImg, 0, 0, null );
  }

  private void render() {
    if(bufferImg == null) return;

    Graphics bufferG = bufferImg.getGraphics();

    Dimension sz = getSize();
    bufferG.setColor(Color.darkGray);
    bufferG.fillRect(0,0,sz.width,sz.height);


    bufferG.setColor(Color.black);
    bufferG.fillRect(0,0,sz.width,fieldBottom);
    FontMetrics fm = bufferG.getFontMetrics();
    bufferG.setColor(Color.green);
    // The display text is right-aligned, with its baseline just above fieldBottom.
    bufferG.drawString(currentVal, sz.width-fm.stringWidth(currentVal), fieldBottom - fm.getDescent());

    for(int b=0;b<buttons.length;++b) {
      if(pressedBtn==b)
        bufferG.setColor(Color.blue.darker());
      else
        bufferG.setColor(Color.blue);
      bufferG.fillRect(buttons[b].x, buttons[b].y, buttons[b].width, buttons[b].height);
    }
    bufferG.setColor(Color.white);
    for(int b=0;b<buttons.length;++b) {
      if(buttonLabels[b]!=null) {
        // Labels are centred horizontally. Vertically, the baseline sits half the text height
        // below the button's middle.
        bufferG.drawString(String.valueOf(buttonLabels[b]),
          buttons[b].x + buttons[b].width/2 - fm.stringWidth(buttonLabels[b])/2,
          buttons[b].y + buttons[b].height -
            (buttons[b].height/2 - ((fm.getAscent() + fm.getDescent()) / 2) )
	);
      }
    }
    bufferG.dispose();
  }

  public Dimension getPreferredSize() { return new Dimension( 130,180 ); }
  public Dimension getMinimumSize()   { return new Dimension( 130,200 ); }

}
