/*
 * Console page for choosing content for remote access: it wraps a CombinedMediaSelector under a
 * one-tab header, with Add Folder and Remove Folder buttons below a separator. The constructor
 * creates the selector before calling constructWidget, because constructWidget builds the
 * selector's controls and hooks its selection event. Both buttons delegate to the selector, and a
 * selection in the selector enables the remove button. dispose releases the selector and then the
 * page container.
 */
package com.elrador.ui.console;

import com.elrador.media.ui.CombinedMediaSelector;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CombinedMediaConsolePage extends CentralConsolePage
{
  protected static I18n i18n = I18nFactory.getI18n( CombinedMediaConsolePage.class, "com.elrador.i18n.Messages" );
  
  protected Composite mediaContainer;
  private Button addButton;
  private Button removeButton;
  protected Button update;
  protected Shell shell;
  protected CombinedMediaSelector mediaSelector;
  
  /**
   * The parent shell goes to the selector and is kept in shell; centralArea receives the page
   * container.
   */
  public CombinedMediaConsolePage( ZumoUI ui, final Composite centralArea, final Shell parent )
  {
    super( ui );
    mediaSelector = new CombinedMediaSelector( ui, parent );
    mediaSelector.setAutoApply( true );
    shell = parent;
    constructWidget( centralArea );
  }
  
  @Override
  public Control getContainer()
  {
    return mediaContainer;
  }
  
  public void dispose()
  {
    super.dispose();
    
    mediaSelector.dispose();
    // Disposing the container also disposes the header, whose Dispose listener frees its gradient
    // image.
    if ( mediaContainer != null && !mediaContainer.isDisposed() ) mediaContainer.dispose();
  }
  
  public void onOpen()
  {
    
  }
  
  protected void constructWidget( final Composite centralArea )
  {
    mediaContainer = new Composite( centralArea, SWT.NONE );
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    mediaContainer.setLayout( layout );
    
    mediaContainer.setBackground( ui.getColor( HEADER_BUTTON_BACKGROUND ) );
    
    generateHeader( mediaContainer, SWT.NONE );
    // One always-selected tab titled Manage Content; this header has no other buttons.
    addHeaderButton( i18n.tr( "Manage Content" ) );
    final Composite inner = new Composite( mediaContainer, SWT.NONE );
    GridLayout layout2 = new GridLayout();
    layout2.numColumns = 1;
    layout2.marginWidth = 10;
    layout2.marginHeight = 0;
    inner.setLayout( layout2 );
    GridData data = new GridData();
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    data.verticalAlignment = SWT.FILL;
    data.grabExcessVerticalSpace = true;
    inner.setLayoutData( data );
    
    final Label contentLabel = new Label( inner, SWT.NONE );
    GridData contentLabelLayout = new GridData();
    contentLabelLayout.verticalIndent = 10;
    contentLabelLayout.heightHint = 25;
    contentLabelLayout.grabExcessHorizontalSpace = true;
    contentLabelLayout.horizontalAlignment = SWT.FILL;
    contentLabel.setLayoutData( contentLabelLayout );
    contentLabel.setText( i18n.tr( "Select content for remote access" ) );
    
    // The selector's controls go in the inner composite, which grabs spare width and height, so
    // the selector gets whatever space the header, separator and button row leave.
    mediaSelector.construct( inner, SWT.BORDER );
    
    mediaSelector.addSelectionListener( new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        // Remove Folder starts disabled and is enabled here once the selector reports a selection;
        // the disposal check covers events arriving after the page is torn down.
        if ( removeButton != null && !removeButton.isDisposed() )
          removeButton.setEnabled( true );
      }
    } );
    
    final Label sep = new Label( mediaContainer, SWT.SEPARATOR | SWT.HORIZONTAL );
    GridData sepLayout = new GridData();
    sepLayout.horizontalIndent = 10;
    sep.setLayoutData( sepLayout );
    
    // keep the separator as wide as the container, minus the side indents
    mediaContainer.addListener( SWT.Resize, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        Rectangle clientArea = mediaContainer.getClientArea();
        GridData d = (GridData)sep.getLayoutData();
        // The separator is indented 10 pixels on the left, so subtracting 20 leaves an equal
        // 10-pixel gap on the right, e.g. client width 500 gives a 480-pixel separator.
        d.widthHint = clientArea.width - 20;
        mediaContainer.layout( true, true );
      }
    } );
    
    // The two 155-pixel buttons and the spacer sit on one row; the spacer grabs the remaining
    // width so the buttons stay at the left.
    Composite buttonArea = new Composite( mediaContainer, SWT.NONE );
    GridLayout l = new GridLayout();
    l.numColumns = 5;
    l.marginWidth = 5;
    buttonArea.setLayout( l );
    GridData dd = new GridData();
    dd.grabExcessHorizontalSpace = true;
    dd.horizontalAlignment = SWT.FILL;
    dd.heightHint = 50;
    buttonArea.setLayoutData( dd );
    addButton = new Button( buttonArea, SWT.PUSH );
    GridData fd = new GridData();
    fd.widthHint = 155;
    fd.verticalAlignment = GridData.BEGINNING;
    addButton.setLayoutData( fd );
    addButton.setText( i18n.tr( "Add Folder" ) );
    addButton.addListener( SWT.Selection, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        // Both buttons delegate to the selector; this page keeps no folder list of its own.
        mediaSelector.browseAndAddFile();
      }
    } );
    removeButton = new Button( buttonArea, SWT.PUSH );
    GridData gd = new GridData();
    gd.widthHint = 155;
    gd.verticalAlignment = GridData.BEGINNING;
    removeButton.setLayoutData( gd );
    removeButton.setText( i18n.tr( "Remove Folder" ) );
    removeButton.setEnabled( false );
    removeButton.addListener( SWT.Selection, new SafeListener()
    {
      public void safeHandleEvent( Event e )
      {
        mediaSelector.removeCurrent();
      }
    } );
    Composite spacer = new Composite( buttonArea, SWT.NONE );
    GridData spacerLayout = new GridData();
    spacerLayout.grabExcessHorizontalSpace = true;
    spacerLayout.horizontalAlignment = SWT.FILL;
    spacer.setLayoutData( spacerLayout );
  }
}
