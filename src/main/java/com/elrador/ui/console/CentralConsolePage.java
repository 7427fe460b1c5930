/*
 * Abstract base for console pages that builds a shared header strip: generateHeader creates a
 * gradient-painted header composite, addHeaderButton adds tab-like labels to it, and redrawHeader
 * restyles them after a click. Subclasses supply their page control through getContainer and must
 * call generateHeader before any addHeaderButton, since buttons are parented to the header field.
 * Each button's ButtonCallback is stored as the data of its label, and redrawHeader reads it back
 * to choose bold or normal styling. The constructor creates cursors and fonts from the UI's
 * display and passes each to ui.registerResource; they live in static fields shared by all pages.
 */
package com.elrador.ui.console;

import com.elrador.configuration.whitelabel.ConsolePageConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public abstract class CentralConsolePage
{
  protected Log log;
  protected ZumoUI ui;
  protected Composite header;
  
  /**
   * Height hint in pixels applied both to the header strip and to each header button container, so
   * buttons fill the strip's height.
   */
  protected static final int HEADER_HEIGHT = 30;
  
  /**
   * Colour keys read once at class load from ConsolePageConfig and turned into colours through
   * ui.getColor each time something is painted.
   */
  protected static final String HEADER_TOP_HALF_GRADIENT_START = ConsolePageConfig.getHeaderTopHalfGradientStartColor();
  protected static final String HEADER_TOP_HALF_GRADIENT_END = ConsolePageConfig.getHeaderTopHalfGradientEndColor();
  protected static final String HEADER_BOTTOM_HALF_GRADIENT_START = ConsolePageConfig.getHeaderBottomHalfGradientStartColor();
  protected static final String HEADER_BOTTOM_HALF_GRADIENT_END = ConsolePageConfig.getHeaderBottomHalfGradientEndColor();
  protected static final String HEADER_BORDER  = ConsolePageConfig.getHeaderBorderColor();
  protected static final String HEADER_BUTTON_FONT_COLOR = ConsolePageConfig.getHeaderFontColor();
  protected static final String HEADER_BUTTON_SELECTED_FONT_COLOR = ConsolePageConfig.getHeaderSelectedFontColor();
  protected static final String HEADER_BUTTON_BACKGROUND = ConsolePageConfig.getHeaderButtonBackgroundColor();
  protected static final String HEADER_TEXT_FONT_COLOR = ConsolePageConfig.getPageHeaderFontColor();
  
  /**
   * Static and reassigned by every constructor call, so all pages use the set created by the most
   * recently constructed page.
   */
  protected static Cursor hoverCursor;
  protected static Cursor normalCursor;
  private static Font buttonFont;
  private static Font buttonSelectedFont;
  
  /**
   * Drives one header button: isSelected picks its painted background and bold styling, and
   * onClick runs on a mouse press on the button or its label, before the header is restyled.
   */
  protected interface ButtonCallback
  {
    public boolean isSelected();
    public void onClick();
  };
  
  /**
   * Creates hand and arrow cursors and normal and bold 10-point Verdana fonts from the UI's
   * display, passing each to ui.registerResource.
   */
  protected CentralConsolePage( ZumoUI ui )
  {
    log = LogFactory.getLog( CentralConsolePage.class );
    
    this.ui = ui;
    hoverCursor = new Cursor( ui.getDisplay(), SWT.CURSOR_HAND );
    if ( hoverCursor != null ) ui.registerResource( hoverCursor );
    normalCursor = new Cursor( ui.getDisplay(), SWT.CURSOR_ARROW );
    if ( normalCursor != null ) ui.registerResource( normalCursor );
    buttonFont = new Font( ui.getDisplay(), "Verdana", 10, SWT.NORMAL );
    if ( buttonFont != null ) ui.registerResource( buttonFont );
    buttonSelectedFont = new Font( ui.getDisplay(), "Verdana", 10, SWT.BOLD );
    if ( buttonSelectedFont != null ) ui.registerResource( buttonSelectedFont );
  }
  
  /**
   * Empty lifecycle hooks that subclasses may override.
   */
  public void dispose()
  {
    
  }
  
  public void onOpen()
  {
    
  }
  
  public void onClose()
  {
    
  }
  
  public abstract Control getContainer();
  
  /**
   * Single-column header.
   */
  public void generateHeader( Composite parent, int style )
  {
    generateHeader( parent, style, 1 );
  }
  
  /**
   * Builds the header in parent with a GridLayout of the given column count, filling the width at
   * HEADER_HEIGHT pixels tall; it assigns the header field that addHeaderButton and redrawHeader
   * use.
   */
  public void generateHeader( final Composite parent, final int style, final int columns )
  {
    header = new Composite( parent, style );
    GridLayout layout = new GridLayout();
    layout.numColumns = columns;
    layout.marginHeight = 2;
    layout.marginWidth = 10;
    header.setLayout( layout );
    GridData headerData = new GridData();
    headerData.grabExcessHorizontalSpace = true;
    headerData.horizontalAlignment = SWT.FILL;
    headerData.heightHint = HEADER_HEIGHT;
    header.setLayoutData( headerData );
    // rebuild the gradient background image whenever the header size changes
    header.addListener( SWT.Resize, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        Rectangle clientArea = header.getClientArea();
        // Math.max keeps the image at least 1x1, because SWT rejects an image with zero width or
        // height, as at a resize before layout has given the header a size.
        Image gradient = new Image( ui.getDisplay(),
                                    Math.max( 1, clientArea.width ),
                                    Math.max( 1, clientArea.height ) );
        GC gc = new GC( gradient );
        gc.setForeground( ui.getColor( HEADER_TOP_HALF_GRADIENT_START ) );
        gc.setBackground( ui.getColor( HEADER_TOP_HALF_GRADIENT_END ) );
        // The top half is height / 2 rows tall; the bottom half starts there and is height / 2 + 1
        // tall so odd heights leave no gap, e.g. height 31 gives rows 0-14 then 15-30.
        gc.fillGradientRectangle( clientArea.x, clientArea.y, clientArea.width, clientArea.height / 2, true );
        gc.setForeground( ui.getColor( HEADER_BOTTOM_HALF_GRADIENT_START ) );
        gc.setBackground( ui.getColor( HEADER_BOTTOM_HALF_GRADIENT_END ) );
        gc.fillGradientRectangle( clientArea.x, clientArea.y + clientArea.height / 2, clientArea.width, clientArea.height /
                                                                                                        2 +
                                                                                                        1, true );
        gc.setForeground( ui.getColor( HEADER_BORDER ) );
        // The border is drawn last, over both gradients, along the client area's outline.
        gc.drawRectangle( clientArea );
        gc.dispose();
        // The new image is installed before the previous one, kept in the header's data slot, is
        // disposed, so the header never holds a disposed background.
        header.setBackgroundImage( gradient );
        Image oldGradient = (Image)header.getData();
        if ( oldGradient != null && !oldGradient.isDisposed() )
        {
          oldGradient.dispose();
        }
        header.setData( gradient );
      }
    } );
    // Frees the last gradient when the header goes away, since each Resize only disposes the image
    // it replaces.
    header.addListener( SWT.Dispose, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        Image gradient = (Image)header.getData();
        if ( gradient != null && !gradient.isDisposed() )
        {
          gradient.dispose();
        }
      }
    } );
  }
  
  /**
   * Adds a label-only button whose callback always reports selected and ignores clicks, so it is
   * always drawn bold on the button background.
   */
  public void addHeaderButton( String title )
  {
    addHeaderButton( title, new ButtonCallback()
    {
      public boolean isSelected()
      {
        return true;
      }
      
      public void onClick()
      {
        
      }
    } );
  }
  
  /**
   * Requires generateHeader to have run, since the button is parented to header. Each button is a
   * container holding one label, with the callback stored as the label's data; redrawHeader
   * depends on that layout.
   */
  public void addHeaderButton( final String title, final ButtonCallback callback )
  {
    final Composite buttonContainer = new Composite( header, SWT.NONE );
    GridLayout buttonContainerLayout = new GridLayout();
    buttonContainerLayout.marginHeight = 0;
    buttonContainerLayout.marginWidth = 10;
    buttonContainerLayout.marginTop = 5;
    buttonContainer.setLayout( buttonContainerLayout );
    GridData buttonContainerData = new GridData();
    buttonContainerData.heightHint = HEADER_HEIGHT;
    buttonContainerData.horizontalIndent = 5;
    buttonContainerData.horizontalAlignment = GridData.CENTER;
    buttonContainerData.verticalAlignment = GridData.CENTER;
    buttonContainer.setLayoutData( buttonContainerData );
    buttonContainer.setBackgroundMode( SWT.INHERIT_DEFAULT );
    final Label titleControl = new Label( buttonContainer, SWT.CENTER );
    GridData titleData = new GridData();
    titleData.verticalAlignment = GridData.CENTER;
    titleData.grabExcessHorizontalSpace = true;
    titleData.horizontalAlignment = SWT.FILL;
    titleData.heightHint = 20;
    titleControl.setLayoutData( titleData );
    // Starts bold whatever isSelected reports; redrawHeader applies the real style after the first
    // click.
    titleControl.setFont( buttonSelectedFont );
    titleControl.setText( title );
    titleControl.setCursor( hoverCursor );
    titleControl.setData( callback );
    buttonContainer.addListener( SWT.Paint, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        // Only selected buttons get a painted background; the rounded rectangle is 8 pixels taller
        // than the container so its lower corners fall outside it and only the top corners look
        // rounded.
        if ( callback.isSelected() )
        {
          Rectangle clientArea = buttonContainer.getBounds();
          GC gc = e.gc;
          gc.setBackground( ui.getColor( HEADER_BUTTON_BACKGROUND ) );
          gc.fillRoundRectangle( 0, 0, clientArea.width, clientArea.height + 8, 4, 4 );
        }
      }
    } );
    buttonContainer.addListener( SWT.MouseDown, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        callback.onClick();
        redrawHeader();
      }
    } );
    // The label covers most of the container and takes its own mouse events, so it needs the same
    // handler for clicks on the text to register.
    titleControl.addListener( SWT.MouseDown, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        callback.onClick();
        redrawHeader();
      }
    } );
  }
  
  /**
   * Assumes every header child came from addHeaderButton: a Composite whose first child is a Label
   * carrying a ButtonCallback; any other child makes the casts fail.
   */
  protected void redrawHeader()
  {
    final Control[] buttons = header.getChildren();
    for ( Control button : buttons )
    {
      final Label titleControl = (Label)( (Composite)button ).getChildren()[0];
      ButtonCallback callback = (ButtonCallback)titleControl.getData();
      if ( callback.isSelected() )
      {
        titleControl.setFont( buttonSelectedFont );
        titleControl.setBackground( ui.getColor( HEADER_BUTTON_BACKGROUND ) );
        titleControl.setForeground( ui.getColor( HEADER_BUTTON_SELECTED_FONT_COLOR ) );
      }
      else
      {
        titleControl.setFont( buttonFont );
        // A null background lets the label show its parent's background again, whereas selected
        // labels get the button colour.
        titleControl.setBackground( null );
        titleControl.setForeground( ui.getColor( HEADER_BUTTON_FONT_COLOR ) );
      }
      titleControl.redraw();
      button.redraw();
    }
    // Relayout because switching between bold and normal fonts changes the labels' preferred
    // widths.
    header.layout( true, true );
  }
  
}
