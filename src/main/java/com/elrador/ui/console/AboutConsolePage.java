/*
 * Builds the About page shown inside the central console: one column holding a header, a centred
 * logo and byline, the version string and a clickable server link. The constructor loads the
 * byline font before constructWidget runs, because the byline label reads that field while it is
 * being built. getContainer hands the finished composite to the console, and dispose releases it
 * after the base-class cleanup.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.ConsoleAboutPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AboutConsolePage extends CentralConsolePage
{
    protected static I18n i18n = I18nFactory.getI18n(AboutConsolePage.class, "com.elrador.i18n.Messages");

    protected Composite container;

    protected Font univers;

    /**
     * Byline font height in pixels; the constructor converts it with ZumoUI.pixelToPoint before
     * asking the UI for the font.
     */
    protected static final int COPYRIGHT_SIZE = 14;
    
    public AboutConsolePage(ZumoUI ui, Composite parent)
    {
        super(ui);

        // Must be assigned before constructWidget, because the byline label applies this font
        // while it is created.
        univers = ui.getFont("UniversLTStd-Light.otf", "Univers 45 Light", ZumoUI.pixelToPoint(COPYRIGHT_SIZE));

        constructWidget(parent);
    }

    @Override
    public Control getContainer()
    {
        return container;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        
        // Skips disposal when the container was never built or is already gone, for example after
        // its parent composite was disposed first.
        if (container != null && !container.isDisposed())
            container.dispose();
    }

    protected void constructWidget(Composite parent)
    {
        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        // INHERIT_DEFAULT lets the labels and the link show the header background instead of
        // painting their own default background.
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // header
        generateHeader(container, 0);
        addHeaderButton(i18n.tr("About"));


        // The logo and byline share a nested column with zero spacing so they sit tight together,
        // pushed 80 pixels below the header and centred horizontally.
        Composite sub = new Composite(container, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        sub.setLayout(layout);
        GridData gridData = new GridData();
        gridData.verticalIndent = 80;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        sub.setLayoutData(gridData);

        // logo
        Label zumo = new Label(sub, SWT.CENTER);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        zumo.setLayoutData(gridData);
        zumo.setImage(ui.getImage(ConsoleAboutPageConfig.getLogoImage()));

        // byline text
        Label motorola = new Label(sub, SWT.CENTER);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        motorola.setLayoutData(gridData);
        motorola.setText(i18n.tr("by Motorola")); //$NON-NLS-1$
        motorola.setFont(univers);

        // version
        Label version = new Label(container, SWT.CENTER);
        gridData = new GridData();
        gridData.verticalIndent = 20;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        version.setLayoutData(gridData);
        version.setText(i18n.tr("Version {0}", Application.getVersionString())); //$NON-NLS-1$

        // server link
        Link verizon = new Link(container, SWT.CENTER);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        verizon.setLayoutData(gridData);
        // The anchor markup makes the server address show as a link; the click itself is handled
        // by the selection listener below.
        verizon.setText("<A>http://" + GeneralConfig.getServer() + "/</A>"); //$NON-NLS-1$
        verizon.addListener(SWT.Selection, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event event)
            {
                // Virga builds open the server root page without logging in; all other builds open
                // it through the login path.
                if (AppSettings.isVirgaApp()) 
                    URLHelper.launchPageWithoutLogin("/");
                else
                    URLHelper.launchPageWithLogin("/");
            }
        });
    }
}
