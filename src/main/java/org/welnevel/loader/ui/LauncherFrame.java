/*
 * Builds and runs the launcher's main window: a gradient header with three tool buttons, an
 * account card with avatar and version lines, a read-only log, and a footer with status text,
 * progress bar and Play button. Slow work runs on named worker threads: restoring a saved sign-in,
 * device-code login, installing and launching the game, update checks, the changelog fetch and the
 * avatar download. Component updates from those threads go back through
 * SwingUtilities.invokeLater, either directly or through the progress callback and log(). setBusy
 * disables Play and the sign button while such work runs, and the Updates dialog reads Play's
 * enabled state to decide whether its install buttons can be used. The constructor only builds the
 * layout; start() must be called after it to show the window and begin the session restore and
 * silent update check.
 */
package org.welnevel.loader.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.welnevel.loader.LauncherSettings;
import org.welnevel.loader.LoaderConfig;
import org.welnevel.loader.Progress;
import org.welnevel.loader.auth.AuthService;
import org.welnevel.loader.auth.Session;
import org.welnevel.loader.install.ChangelogService;
import org.welnevel.loader.install.FabricInstaller;
import org.welnevel.loader.install.InstalledInfo;
import org.welnevel.loader.install.LauncherUpdater;
import org.welnevel.loader.install.ModInstaller;
import org.welnevel.loader.install.UpdateChecker;
import org.welnevel.loader.install.VanillaInstaller;
import org.welnevel.loader.launch.GameLauncher;
import org.welnevel.loader.model.LaunchSpec;

/** Main window: header, account row, log, progress and a single "Play" button. */
public final class LauncherFrame extends JFrame {

    /**
     * Base of the avatar image address; loadSkin appends the account name and "/100.png" to it.
     */
    private static final String BODY_API = "https://mc-heads.net/body/";
    /**
     * Avatar box size in pixels; the placeholder fills it exactly, while a downloaded image is
     * scaled to SKIN_H tall with its width following the image's aspect ratio.
     */
    private static final int SKIN_W = 52, SKIN_H = 100;

    /**
     * One AuthService shared by session restore, login, logout, play and the Settings dialog; its
     * signed-in state is what refreshAccount renders.
     */
    private final AuthService auth = new AuthService();

    // account row
    private final JLabel skin = new JLabel();
    private final JLabel nameLabel = new JLabel();
    private final JLabel subLabel = new JLabel();
    private final JLabel versionLabel = new JLabel();
    /**
     * Holds the client update state; only applyClientStatus writes its text, colour and font.
     */
    private final JLabel updateStatus = new JLabel();
    /**
     * Also serves as the sign-out button: refreshAccount switches its label, but onSignClicked
     * chooses the action from auth.isSignedIn(), not from the label.
     */
    private final JButton signButton = new JButton("Sign in with Microsoft");
    /**
     * Besides launching, its enabled state acts as the "nothing is running" flag that the Updates
     * dialog copies onto its install buttons.
     */
    private final JButton playButton = new JButton("Play");
    private final JButton settingsButton = new JButton("Settings");
    private final JButton changelogButton = new JButton("Changelog");
    private final JButton updatesButton = new JButton("Updates");

    // footer
    private final JProgressBar bar = new JProgressBar(0, 100);
    private final JLabel statusLabel = new JLabel("Starting…");

    // log
    private final JTextArea logArea = new JTextArea();

    /**
     * Progress sink handed to the installers and the launcher updater; it may be called from any
     * thread, so each update is posted to the EDT. A negative fraction switches the bar to
     * indeterminate mode. Otherwise the fraction is scaled to the 0..100 bar, e.g. 0.437 becomes
     * 44, and the bar's range model holds out-of-range values at its ends.
     */
    private final Progress progress = (status, fraction) -> SwingUtilities.invokeLater(() -> {
        statusLabel.setText(status);
        if (fraction < 0) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setValue((int) Math.round(fraction * 100));
        }
    });

    // login dialog we keep a handle on so we can close it when login completes
    private JDialog deviceDialog;

    /**
     * Only builds components and wires listeners; it starts no threads and does not show the
     * window.
     */
    public LauncherFrame() {
        setTitle("WelneVelLoader  v" + LoaderConfig.LAUNCHER_VERSION);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(780, 580);
        setMinimumSize(new Dimension(700, 520));
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        // Window icon (shows in the title bar / taskbar)
        URL iconUrl = getClass().getResource("/welnevel.png");
        // If the image is missing from the classpath, the platform's default icon stays.
        if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());

        add(buildHeader(), BorderLayout.NORTH);
        add(buildCenter(), BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        signButton.addActionListener(e -> onSignClicked());
        playButton.addActionListener(e -> onPlay());
        settingsButton.addActionListener(e -> openSettings());
        changelogButton.addActionListener(e -> openChangelog());
        updatesButton.addActionListener(e -> checkForUpdatesAsync(true));
        // Pressing Enter anywhere in the window triggers Play.
        getRootPane().setDefaultButton(playButton);
    }

    /** Shows the window, then tries to restore a previous login silently. */
    public void start() {
        // The window is shown first so it appears at once, while the possibly slow restore runs on
        // its own thread.
        setVisible(true);
        refreshAccount();
        updateVersionStrip();
        // Disables Play and the sign button during the restore, so a click cannot start a login
        // alongside it.
        setBusy(true);
        statusLabel.setText("Checking saved sign-in…");
        new Thread(() -> {
            boolean restored = auth.restore();
            SwingUtilities.invokeLater(() -> {
                refreshAccount();
                setBusy(false);
                statusLabel.setText(restored ? "Welcome back." : "Sign in to play.");
                // Runs only after the restore has finished. With interactive false it never opens
                // the Updates dialog; at most it offers a launcher self-update.
                checkForUpdatesAsync(false); // silent background check
            });
        }, "restore-session").start();
    }

    // ---- layout ----

    private Header buildHeader() {
        // Header paints its own gradient, so every panel placed on it is made non-opaque to let
        // that show through.
        Header header = new Header();
        header.setLayout(new BorderLayout());
        header.setBorder(new EmptyBorder(16, 22, 16, 18));

        JLabel title = new JLabel("WelneVel");
        title.setFont(Theme.H1);
        title.setForeground(Color.WHITE);
        JLabel subtitle = new JLabel("Launcher  ·  Minecraft " + LoaderConfig.MINECRAFT_VERSION + " + Fabric");
        subtitle.setFont(Theme.H2);
        subtitle.setForeground(Theme.MUTED);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        title.setAlignmentX(LEFT_ALIGNMENT);
        subtitle.setAlignmentX(LEFT_ALIGNMENT);
        text.add(title);
        text.add(subtitle);

        // small top-right buttons: Updates · Changelog · Settings
        for (JButton b : new JButton[]{updatesButton, changelogButton, settingsButton}) {
            b.setFocusable(false);
            b.putClientProperty("JButton.buttonType", "toolBarButton");
        }
        JPanel btns = new JPanel();
        btns.setOpaque(false);
        btns.setLayout(new BoxLayout(btns, BoxLayout.X_AXIS));
        btns.add(updatesButton);
        btns.add(Box.createHorizontalStrut(8));
        btns.add(changelogButton);
        btns.add(Box.createHorizontalStrut(8));
        btns.add(settingsButton);
        // A GridBagLayout with one unconstrained child centres it vertically in the header's
        // height.
        JPanel right = new JPanel(new GridBagLayout()); // vertically centered
        right.setOpaque(false);
        right.add(btns);

        JPanel west = new JPanel();
        west.setOpaque(false);
        west.setLayout(new BoxLayout(west, BoxLayout.X_AXIS));
        // Scaled to 46 px tall; when the image is missing, the header shows only the text block.
        ImageIcon logo = loadLogo(46);
        if (logo != null) { west.add(new JLabel(logo)); west.add(Box.createHorizontalStrut(12)); }
        west.add(text);

        header.add(west, BorderLayout.WEST);
        header.add(right, BorderLayout.EAST);
        return header;
    }

    /**
     * Returns null when the resource is absent or the icon reports no height, for example when the
     * image could not be decoded. The width keeps the aspect ratio with integer division, so a
     * 200×100 source at height 46 gives 200*46/100 = 92.
     */
    private ImageIcon loadLogo(int height) {
        URL u = getClass().getResource("/welnevel.png");
        if (u == null) return null;
        ImageIcon raw = new ImageIcon(u);
        if (raw.getIconHeight() <= 0) return null;
        int w = raw.getIconWidth() * height / raw.getIconHeight();
        return new ImageIcon(raw.getImage().getScaledInstance(w, height, Image.SCALE_SMOOTH));
    }

    private JPanel buildCenter() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBorder(new EmptyBorder(16, 22, 6, 22));

        // account card
        skin.setPreferredSize(new Dimension(SKIN_W, SKIN_H));
        skin.setVerticalAlignment(SwingConstants.TOP);
        // A "?" placeholder is shown until refreshAccount runs.
        skin.setIcon(placeholder("?", SKIN_W, SKIN_H));

        nameLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
        subLabel.setForeground(Theme.MUTED);
        subLabel.setFont(Theme.H2);
        versionLabel.setForeground(Theme.MUTED);
        versionLabel.setFont(Theme.H2);
        updateStatus.setForeground(Theme.MUTED);
        updateStatus.setFont(Theme.H2);

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        // A Y_AXIS BoxLayout lines up children only when their X alignments agree, so all four
        // labels are set to left alignment.
        for (JComponent c : new JComponent[]{nameLabel, subLabel, versionLabel, updateStatus}) c.setAlignmentX(LEFT_ALIGNMENT);
        info.add(nameLabel);
        info.add(Box.createVerticalStrut(2));
        info.add(subLabel);
        info.add(Box.createVerticalStrut(10));
        info.add(versionLabel);
        info.add(Box.createVerticalStrut(2));
        info.add(updateStatus);

        JPanel east = new JPanel(new BorderLayout());
        east.setOpaque(false);
        // Placed in NORTH so the button keeps its preferred height and does not stretch to the
        // full card height.
        east.add(signButton, BorderLayout.NORTH);

        JPanel card = new JPanel(new BorderLayout(14, 0));
        card.setOpaque(false);
        card.add(skin, BorderLayout.WEST);
        card.add(info, BorderLayout.CENTER);
        card.add(east, BorderLayout.EAST);
        p.add(card, BorderLayout.NORTH);

        // log
        logArea.setEditable(false);
        logArea.setBackground(Theme.LOG_BG);
        logArea.setForeground(Theme.LOG_FG);
        logArea.setFont(Theme.MONO);
        logArea.setBorder(new EmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(logArea);
        // The viewport colour is set as well, so the empty space below the last log line matches
        // the text area.
        scroll.getViewport().setBackground(Theme.LOG_BG);
        p.add(scroll, BorderLayout.CENTER);
        return p;
    }

    private JPanel buildFooter() {
        JPanel p = new JPanel(new BorderLayout(14, 8));
        p.setBorder(new EmptyBorder(6, 22, 18, 22));
        statusLabel.setForeground(Theme.MUTED);
        bar.setIndeterminate(false);

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        statusLabel.setAlignmentX(LEFT_ALIGNMENT);
        bar.setAlignmentX(LEFT_ALIGNMENT);
        // Caps only the height: the BoxLayout may widen the bar to the column's width but does not
        // stretch it vertically.
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        left.add(statusLabel);
        left.add(Box.createVerticalStrut(6));
        left.add(bar);

        playButton.putClientProperty("JButton.buttonType", "default");
        playButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        playButton.setMargin(new Insets(12, 30, 12, 30));
        p.add(left, BorderLayout.CENTER);
        p.add(playButton, BorderLayout.EAST);
        return p;
    }

    // ---- handlers ----

    private void onSignClicked() {
        // Toggles between signing out and signing in based on the current auth state.
        if (auth.isSignedIn()) {
            auth.logout();
            refreshAccount();
            statusLabel.setText("Signed out.");
        } else {
            // Passing null means nothing runs after a successful sign-in.
            onSignIn(null);
        }
    }

    /**
     * AuthService.login blocks this worker thread. It reports the verification address, user code
     * and optional direct link through the callback, which hops to the EDT to show the code
     * dialog. On success the optional follow-up runs on the EDT after busy has been cleared;
     * onPlay uses this to go on to startPlay.
     */
    private void onSignIn(Runnable after) {
        setBusy(true);
        statusLabel.setText("Signing in…");
        new Thread(() -> {
            try {
                auth.login((uri, code, direct) ->
                        SwingUtilities.invokeLater(() -> showDeviceCode(uri, code, direct)));
                SwingUtilities.invokeLater(() -> {
                    // The code dialog is closed on both success and failure.
                    disposeDeviceDialog();
                    refreshAccount();
                    setBusy(false);
                    statusLabel.setText("Signed in.");
                    if (after != null) after.run();
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    disposeDeviceDialog();
                    setBusy(false);
                    statusLabel.setText("Sign-in failed.");
                    log("[ERROR] " + ex.getMessage());
                    showError("Sign-in failed", ex);
                });
            }
        }, "login").start();
    }

    private void onPlay() {
        // When not signed in, Play first runs the login and continues to startPlay only if it
        // succeeds; a failed login ends with the error dialog and no launch.
        if (!auth.isSignedIn()) { onSignIn(this::startPlay); return; }
        startPlay();
    }

    /**
     * Order matters: VanillaInstaller yields the LaunchSpec, FabricInstaller receives that spec,
     * then mods are installed, then the game is launched. Busy stays on until the game process
     * exits, so Play stays disabled for the whole session.
     */
    private void startPlay() {
        setBusy(true);
        statusLabel.setText("Preparing game files…");
        new Thread(() -> {
            try {
                // Client version captured before installing so a change can be reported; for
                // example, before "1.2" and after "1.3" logs the update line. So does before null
                // and after "1.3", because "1.3".equals(null) is false.
                String before = InstalledInfo.clientVersion();
                Session session = auth.session();
                LaunchSpec spec = new VanillaInstaller().install(progress);
                new FabricInstaller().install(spec, progress);
                new ModInstaller().install(progress);
                String after = InstalledInfo.clientVersion();
                SwingUtilities.invokeLater(this::updateVersionStrip);
                if (after != null && !after.equals(before)) {
                    log("[Update] WelneVelClient is now v" + after + " — click \"Changelog\" to see what's new.");
                }
                progress.update("Launching…", -1);
                // The game's output is fed line by line into this window's log.
                Process proc = new GameLauncher().launch(spec, session, this::log);
                SwingUtilities.invokeLater(() -> statusLabel.setText("Playing — game is running."));
                // Blocks the worker thread, not the EDT, until the game exits.
                int code = proc.waitFor();
                log("[WelneVelLoader] Game exited (code " + code + ").");
                SwingUtilities.invokeLater(() -> { setBusy(false); bar.setValue(0); statusLabel.setText("Ready."); });
            } catch (Exception ex) {
                // log posts to the EDT itself, so it is called directly from the worker here.
                log("[ERROR] " + ex.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setBusy(false);
                    statusLabel.setText("Failed.");
                    showError("Couldn't launch", ex);
                });
            }
        }, "play").start();
    }

    // ---- updates ----

    /** Check both the client and launcher versions in the background. */
    private void checkForUpdatesAsync(boolean interactive) {
        // Interactive checks update the status text and end in the Updates dialog; silent ones
        // touch no component until the results come back.
        if (interactive) statusLabel.setText("Checking for updates…");
        new Thread(() -> {
            // Both checks run one after the other on the worker; the EDT only applies their
            // results.
            UpdateChecker.ClientStatus client = UpdateChecker.checkClient();
            UpdateChecker.LauncherStatus launcher = UpdateChecker.checkLauncher();
            SwingUtilities.invokeLater(() -> {
                applyClientStatus(client);
                // A newer configured launcher is logged in both modes.
                if (launcher.configured() && launcher.available())
                    log("[Update] A newer launcher is available: v" + launcher.latest() + ".");
                if (interactive) {
                    statusLabel.setText("Ready.");
                    showUpdatesDialog(client, launcher);
                } else if (launcher.configured() && launcher.available()
                        && LauncherUpdater.canSelfUpdate() && launcher.downloadUrl() != null
                        && !launcher.downloadUrl().isEmpty()) {
                    // In silent mode the user is only prompted when self-update is possible and a
                    // non-empty download link exists; otherwise the log line is the only sign.
                    promptLauncherUpdate(launcher);
                }
            });
        }, "update-check").start();
    }

    /**
     * Maps the client check state to the card's status line. The ERROR case only clears the text
     * and keeps the colour and font of the previous state.
     */
    private void applyClientStatus(UpdateChecker.ClientStatus c) {
        Font base = Theme.H2;
        switch (c.state()) {
            case UP_TO_DATE -> { updateStatus.setText("Up to date"); updateStatus.setForeground(Theme.MUTED); updateStatus.setFont(base); }
            case UPDATE_AVAILABLE -> { updateStatus.setText("Update available: v" + c.latest()); updateStatus.setForeground(Theme.ACCENT); updateStatus.setFont(base.deriveFont(Font.BOLD)); }
            case NOT_INSTALLED -> { updateStatus.setText("Installs on first play (v" + c.latest() + ")"); updateStatus.setForeground(Theme.MUTED); updateStatus.setFont(base); }
            case ERROR -> updateStatus.setText(""); // don't show noise on a failed check
        }
    }

    /** Simple "Updates" dialog with a button to update now. */
    private void showUpdatesDialog(UpdateChecker.ClientStatus c, UpdateChecker.LauncherStatus l) {
        // Modal: the setVisible call at the end blocks until the dialog is closed.
        JDialog d = new JDialog(this, "Updates", true);
        JPanel content = new JPanel();
        content.setBorder(new EmptyBorder(18, 22, 18, 22));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        content.add(section("WelneVelClient"));
        // A switch expression over the state, so every state must produce a line.
        final String line = switch (c.state()) {
            case UP_TO_DATE -> "Up to date (v" + c.installed() + ").";
            case UPDATE_AVAILABLE -> "Update available:  v" + c.installed() + "  ->  v" + c.latest() + ".";
            case NOT_INSTALLED -> "Not installed yet — latest is v" + c.latest() + ".";
            case ERROR -> "Couldn't check: " + c.error();
        };
        content.add(new JLabel(line));
        // The install button is offered only when installing would change something: an update
        // exists or nothing is installed yet.
        if (c.state() == UpdateChecker.State.UPDATE_AVAILABLE
                || c.state() == UpdateChecker.State.NOT_INSTALLED) {
            content.add(Box.createVerticalStrut(8));
            JButton install = new JButton(c.state() == UpdateChecker.State.NOT_INSTALLED ? "Install now" : "Update now");
            install.putClientProperty("JButton.buttonType", "default");
            // Closes the modal dialog first, so the install runs with the main window usable.
            // Disabled while a game or an install is running: the install would run beside it.
            install.setEnabled(playButton.isEnabled());
            install.addActionListener(ev -> { d.dispose(); installModsNow(); });
            content.add(install);
        }
        // The launcher section appears only when launcher checking is configured. An error takes
        // precedence over "available".
        if (l.configured()) {
            content.add(Box.createVerticalStrut(10));
            content.add(sep());
            content.add(section("Launcher"));
            if (l.error() != null) {
                content.add(new JLabel("Couldn't check: " + l.error()));
            } else if (l.available()) {
                content.add(new JLabel("New launcher v" + l.latest() + " available."));
                if (l.downloadUrl() != null && !l.downloadUrl().isEmpty()) {
                    content.add(Box.createVerticalStrut(8));
                    // Self-update replaces the launcher in place; otherwise the download link is
                    // just opened in the browser.
                    if (LauncherUpdater.canSelfUpdate()) {
                        JButton upd = new JButton("Update & Restart");
                        upd.putClientProperty("JButton.buttonType", "default");
                        upd.setEnabled(playButton.isEnabled()); // not while a game or an install is running
                        upd.addActionListener(ev -> { d.dispose(); confirmAndUpdateLauncher(l.downloadUrl(), l.sha1()); });
                        content.add(upd);
                    } else {
                        JButton dl = new JButton("Download");
                        dl.addActionListener(ev -> browse(l.downloadUrl()));
                        content.add(dl);
                    }
                }
            } else {
                content.add(new JLabel("Launcher is up to date (v" + LoaderConfig.LAUNCHER_VERSION + ")."));
            }
        }
        content.add(Box.createVerticalStrut(14));
        JButton close = new JButton("Close");
        close.addActionListener(e -> d.dispose());
        content.add(close);
        // Alignment is applied after all children are added, so every direct child of the column
        // shares left alignment.
        for (Component comp : content.getComponents()) if (comp instanceof JComponent jc) jc.setAlignmentX(LEFT_ALIGNMENT);

        d.setContentPane(content);
        d.pack();
        // The packed width is raised to at least 420 px; the height stays as packed.
        d.setSize(Math.max(420, d.getWidth()), d.getHeight());
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    /** Confirm (it closes the launcher) then do the auto-update. */
    private void confirmAndUpdateLauncher(String url, String sha1) {
        int ok = JOptionPane.showConfirmDialog(this,
                "The launcher will close, install the update, and reopen automatically.\nContinue?",
                "Update launcher", JOptionPane.OK_CANCEL_OPTION);
        // Only OK proceeds; Cancel or closing the prompt does nothing.
        if (ok == JOptionPane.OK_OPTION) applyLauncherUpdate(url, sha1);
    }

    /** Ask before updating + restarting the launcher. */
    private void promptLauncherUpdate(UpdateChecker.LauncherStatus l) {
        int r = JOptionPane.showConfirmDialog(this,
                "A new launcher version (v" + l.latest() + ") is available.\nUpdate and restart now?",
                "Launcher update available", JOptionPane.YES_NO_OPTION);
        if (r == JOptionPane.YES_OPTION) applyLauncherUpdate(l.downloadUrl(), l.sha1());
    }

    /** Download and apply the launcher update on a worker thread; offers the download page on failure. */
    private void applyLauncherUpdate(String url, String sha1) {
        // Busy is cleared only on the failure path of this method.
        setBusy(true);
        statusLabel.setText("Updating launcher…");
        new Thread(() -> {
            try {
                LauncherUpdater.downloadAndApply(url, sha1, progress);
            } catch (Exception ex) {
                log("[ERROR] Launcher update failed: " + ex.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setBusy(false);
                    // On failure the user can fall back to opening the same download link in the
                    // browser.
                    int r = JOptionPane.showConfirmDialog(this,
                            "Auto-update failed:\n" + ex.getMessage() + "\n\nOpen the download page instead?",
                            "Update failed", JOptionPane.YES_NO_OPTION);
                    if (r == JOptionPane.YES_OPTION) browse(url);
                });
            }
        }, "launcher-update").start();
    }

    /** Install or update the mods now (runs on a worker thread). */
    private void installModsNow() {
        // Installs only the mods, not the game or FabricInstaller files. The finally block clears
        // busy on both paths.
        setBusy(true);
        statusLabel.setText("Updating…");
        new Thread(() -> {
            try {
                new ModInstaller().install(progress);
                SwingUtilities.invokeLater(() -> { updateVersionStrip(); statusLabel.setText("Update complete."); });
                // Refreshes the update status line. It is called from the worker, which is fine
                // because its silent mode changes components only inside invokeLater.
                checkForUpdatesAsync(false); // refresh the status label
            } catch (Exception ex) {
                log("[ERROR] " + ex.getMessage());
                SwingUtilities.invokeLater(() -> showError("Update failed", ex));
            } finally {
                SwingUtilities.invokeLater(() -> setBusy(false));
            }
        }, "client-update").start();
    }

    /** Show the changelog dialog. */
    private void openChangelog() {
        // The dialog is modal, so the fetch thread is started before setVisible blocks; the thread
        // fills the pane while the dialog shows "Loading…".
        JDialog d = new JDialog(this, "WelneVelClient — Changelog", true);
        JEditorPane pane = new JEditorPane("text/html", "<html><body style='font-family:Segoe UI;'>Loading…</body></html>");
        pane.setEditable(false);
        pane.setBackground(Theme.LOG_BG);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        d.setContentPane(scroll);
        d.setSize(500, 540);
        d.setLocationRelativeTo(this);

        new Thread(() -> {
            String html;
            try {
                html = changelogHtml(ChangelogService.fetch());
            } catch (Exception ex) {
                // The exception message is escaped before it is placed into the HTML.
                html = "<html><body style='font-family:Segoe UI; color:#C7CCD4; padding:14px;'>"
                        + "No changelog available yet.<br><span style='color:#9AA0AA;'>(" + escape(ex.getMessage()) + ")</span></body></html>";
            }
            String finalHtml = html;
            // The caret is reset to the start so the pane scrolls to the top of the new text.
            SwingUtilities.invokeLater(() -> { pane.setText(finalHtml); pane.setCaretPosition(0); });
        }, "changelog").start();

        d.setVisible(true);
    }

    /**
     * Escapes the version, date and each change before inserting them, and leaves the date out
     * when it is null or empty. For example, version "1.3" with one change "Fix <x>" renders a
     * bold "v1.3" heading over a list item "Fix &lt;x&gt;". An empty list renders "No entries
     * yet."
     */
    private String changelogHtml(List<ChangelogService.Entry> entries) {
        StringBuilder sb = new StringBuilder("<html><body style='font-family:Segoe UI; color:#C7CCD4; padding:10px 14px;'>");
        if (entries.isEmpty()) sb.append("No entries yet.");
        for (ChangelogService.Entry e : entries) {
            sb.append("<div style='font-size:15px;'><b style='color:#4CAF7D;'>v")
              .append(escape(e.version())).append("</b>");
            if (e.date() != null && !e.date().isEmpty())
                sb.append(" <span style='color:#9AA0AA; font-size:11px;'>").append(escape(e.date())).append("</span>");
            sb.append("</div><ul style='margin-top:4px;'>");
            for (String c : e.changes()) sb.append("<li>").append(escape(c)).append("</li>");
            sb.append("</ul><br>");
        }
        return sb.append("</body></html>").toString();
    }

    private void openSettings() {
        JDialog d = new JDialog(this, "Settings", true);
        JPanel content = new JPanel();
        content.setBorder(new EmptyBorder(18, 22, 18, 22));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // --- RAM ---
        JLabel ramTitle = section("Memory (RAM) for the game");
        int min = LauncherSettings.minRamMb(), max = LauncherSettings.maxRamMb();
        // The stored value is clamped into the slider's range so the slider starts inside it.
        JSlider slider = new JSlider(min, max, LauncherSettings.clampRam(LauncherSettings.ramMb));
        // Major ticks every 2048 MB and minor ticks every 512 MB; with snapping, released values
        // land on a tick.
        slider.setMajorTickSpacing(2048);
        slider.setMinorTickSpacing(512);
        slider.setSnapToTicks(true);
        slider.setPaintTicks(true);
        // The label follows the slider live, but nothing is stored until Save & Close.
        JLabel ramValue = new JLabel(gb(slider.getValue()));
        ramValue.setForeground(Theme.ACCENT);
        ramValue.setFont(new Font("Segoe UI", Font.BOLD, 14));
        slider.addChangeListener(e -> ramValue.setText(gb(slider.getValue())));
        JLabel ramHint = new JLabel("Your system has " + gb(LauncherSettings.systemRamMb())
                + " total. 4–6 GB is plenty.");
        ramHint.setForeground(Theme.MUTED);
        ramHint.setFont(Theme.H2);

        // --- current versions & account ---
        JLabel verTitle = section("You are running");
        // Versions and account name are read once, when the dialog opens.
        String cv = InstalledInfo.clientVersion();
        String fa = InstalledInfo.fabricApiVersion();
        JLabel verInfo = new JLabel("<html>"
                + "Minecraft " + InstalledInfo.minecraftVersion() + "<br>"
                + "WelneVelClient " + (cv != null ? "v" + cv : "(installs on first play)") + "<br>"
                + "Fabric API " + (fa != null ? fa : "(installs on first play)") + "<br>"
                + "Account: " + (auth.cachedName() != null ? auth.cachedName() : "not signed in")
                + "</html>");
        verInfo.setForeground(Theme.MUTED);

        JButton openFolder = new JButton("Open game folder");
        openFolder.addActionListener(e -> openGameFolder());
        JButton close = new JButton("Save & Close");
        close.putClientProperty("JButton.buttonType", "default");
        close.addActionListener(e -> {
            // The value is clamped again before saving. Closing the dialog any other way discards
            // the slider change.
            LauncherSettings.ramMb = LauncherSettings.clampRam(slider.getValue());
            LauncherSettings.save();
            updateVersionStrip();
            d.dispose();
        });
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        buttons.add(openFolder, BorderLayout.WEST);
        buttons.add(close, BorderLayout.EAST);

        // sep() is called twice because one Swing component can have only one parent. Every item,
        // the last included, is followed by an 8 px strut.
        for (Component c : new Component[]{ramTitle, slider, ramValue, ramHint, sep(), verTitle, verInfo, sep(), buttons}) {
            if (c instanceof JComponent jc) jc.setAlignmentX(LEFT_ALIGNMENT);
            content.add(c);
            content.add(Box.createVerticalStrut(8));
        }

        d.setContentPane(content);
        d.pack();
        d.setSize(Math.max(440, d.getWidth()), d.getHeight());
        d.setLocationRelativeTo(this);
        d.setVisible(true);
    }

    private void openGameFolder() {
        // Opens the loader's root folder in the system file manager and reports any failure in an
        // error dialog.
        try { Desktop.getDesktop().open(LoaderConfig.root().toFile()); }
        catch (Exception ex) { showError("Couldn't open folder", ex); }
    }

    // ---- login dialog ----

    private void showDeviceCode(String verificationUri, String userCode, String directUri) {
        // Any earlier code dialog is closed first, so repeated callbacks replace it rather than
        // stacking dialogs.
        disposeDeviceDialog();
        // Non-modal: setVisible returns at once, so the automatic copy and browser open below run
        // straight away.
        JDialog dialog = new JDialog(this, "Sign in with Microsoft", false);
        JPanel content = new JPanel();
        content.setBorder(new EmptyBorder(18, 22, 18, 22));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JLabel l1 = new JLabel("1.  A sign-in page will open in your browser.");
        JLabel l2 = new JLabel("2.  Enter this code when asked:");
        JLabel code = new JLabel(userCode);
        code.setFont(new Font("Consolas", Font.BOLD, 30));
        code.setForeground(Theme.ACCENT);
        JLabel l3 = new JLabel(verificationUri);
        l3.setForeground(Theme.MUTED);
        JButton open = new JButton("Copy code & open browser");
        open.putClientProperty("JButton.buttonType", "default");
        open.addActionListener(e -> {
            copyToClipboard(userCode);
            // The direct link is preferred when it is present and not blank; otherwise the plain
            // verification address is used.
            browse(directUri != null && !directUri.isBlank() ? directUri : verificationUri);
        });

        for (Component c : new Component[]{l1, Box.createVerticalStrut(10), l2, Box.createVerticalStrut(4),
                code, Box.createVerticalStrut(10), l3, Box.createVerticalStrut(16), open}) {
            if (c instanceof JComponent jc) jc.setAlignmentX(LEFT_ALIGNMENT);
            content.add(c);
        }
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // Stored before showing so disposeDeviceDialog can close it when the login ends.
        deviceDialog = dialog;
        dialog.setVisible(true);
        // The code is copied and the browser opened once automatically; the button repeats both
        // steps.
        copyToClipboard(userCode);
        browse(directUri != null && !directUri.isBlank() ? directUri : verificationUri);
    }

    private void disposeDeviceDialog() {
        if (deviceDialog != null) { deviceDialog.dispose(); deviceDialog = null; }
    }

    // ---- account rendering ----

    private void refreshAccount() {
        // With no cached name the card shows "Player", and loadSkin then shows "?" and skips the
        // download.
        if (auth.isSignedIn()) {
            String name = auth.cachedName();
            nameLabel.setText(name != null ? name : "Player");
            subLabel.setText("Signed in");
            signButton.setText("Sign out");
            loadSkin(name);
        } else {
            nameLabel.setText("Welcome");
            subLabel.setText("Sign in to play");
            signButton.setText("Sign in with Microsoft");
            skin.setIcon(placeholder("?", SKIN_W, SKIN_H));
        }
    }

    /** Show the installed game + client versions. */
    private void updateVersionStrip() {
        // Re-reads the installed client version each call; a null version shows the first-play
        // hint instead.
        String cv = InstalledInfo.clientVersion();
        versionLabel.setText("Minecraft " + InstalledInfo.minecraftVersion()
                + "      •      WelneVelClient " + (cv != null ? "v" + cv : "(installs on first play)"));
    }

    /**
     * Disables Play and the sign button together; turning busy off also stops the bar's
     * indeterminate animation.
     */
    private void setBusy(boolean busy) {
        playButton.setEnabled(!busy);
        signButton.setEnabled(!busy);
        bar.setIndeterminate(busy);
    }

    /**
     * Can be called from any thread: the append and the scroll to the end run on the EDT.
     */
    private void log(String line) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(line + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Shows only the exception message, with the given title as the dialog title.
     */
    private void showError(String title, Throwable ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
    }

    private void copyToClipboard(String text) {
        // Clipboard failures are ignored; the code stays visible in the dialog.
        try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null); }
        catch (Exception ignored) { }
    }

    /**
     * Does nothing when the desktop cannot browse, and swallows failures to parse or open the
     * address.
     */
    private void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored) { }
    }

    /** Fetch the full body skin from mc-heads.net. */
    private void loadSkin(String name) {
        // The initial-letter placeholder appears at once, and the download replaces it only if an
        // image arrives.
        skin.setIcon(placeholder(name != null && !name.isEmpty() ? name.substring(0, 1).toUpperCase() : "?", SKIN_W, SKIN_H));
        if (name == null || name.isEmpty()) return;
        new Thread(() -> {
            try {
                // ImageIO.read returns null for data it cannot decode, in which case the
                // placeholder remains.
                BufferedImage img = ImageIO.read(URI.create(BODY_API + name + "/100.png").toURL());
                if (img != null) {
                    // Width follows the aspect ratio at a fixed height of SKIN_H, floored at 1; a
                    // 200×400 image gives 200*100/400 = 50.
                    int w = Math.max(1, img.getWidth() * SKIN_H / img.getHeight());
                    Image scaled = img.getScaledInstance(w, SKIN_H, Image.SCALE_SMOOTH);
                    SwingUtilities.invokeLater(() -> skin.setIcon(new ImageIcon(scaled)));
                }
            } catch (Exception e) { /* placeholder stays */ }
        }, "skin").start();
    }

    /**
     * Draws a rounded accent-coloured box with one centred white glyph. The baseline is (h +
     * ascent) / 2 - 4, so h = 100 with ascent 30 puts it at y = 61.
     */
    private ImageIcon placeholder(String initial, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Theme.ACCENT.darker());
        g.fillRoundRect(0, 0, w, h, 14, 14);
        g.setColor(Color.WHITE);
        g.setFont(Theme.H1);
        int tw = g.getFontMetrics().stringWidth(initial);
        int asc = g.getFontMetrics().getAscent();
        g.drawString(initial, (w - tw) / 2, (h + asc) / 2 - 4);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * Formats megabytes as gigabytes with one decimal place: 6144 → "6.0 GB", 3584 → "3.5 GB".
     */
    private static String gb(int mb) { return String.format("%.1f GB", mb / 1024.0); }

    /** Minimal HTML escape for changelog text. */
    private static String escape(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities produced for "<" and ">" are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JLabel section(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Segoe UI", Font.BOLD, 13));
        return l;
    }

    /**
     * Returns a new separator on each call, since one component cannot be added to two parents.
     */
    private JSeparator sep() {
        return new JSeparator();
    }

    /** Gradient header panel. */
    private static final class Header extends JPanel {
        /**
         * Fills a left-to-right gradient across the full width, then a 2 px accent line along the
         * bottom edge. It paints through a copied Graphics that it disposes, so its paint and
         * colour do not carry over into the painting of child components.
         */
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(new GradientPaint(0, 0, Theme.HEADER_A, getWidth(), 0, Theme.HEADER_B));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(Theme.ACCENT);
            g2.fillRect(0, getHeight() - 2, getWidth(), 2);
            g2.dispose();
        }
    }
}
