/*
 * Checks an application licence against a remote verify URL and shows a splash band with progress
 * text while it does so. The constructor builds the URL from required application properties. It
 * then restores the last result, the last verification time and the install time from the
 * "spoon_mrc" record store. checkLicense decides whether a new check is due and, if so, starts run
 * on a background thread. run fetches a code over HTTP, maps it onto the shared Verifier result,
 * saves the record and, when context.verified is set, paints each phase. isLicenseValid reads that
 * shared result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.ui.ScreenManager;

public final class LicenseSplashCanvas extends Canvas implements Runnable {
    /**
     * Shared with the caller. Its result, status and verified fields are read and written here,
     * and its midlet supplies the application properties.
     */
    private final Verifier context;
    private String carrierDeviceId;
    private String verifyUrl;
    private Thread verifyThread;
    private boolean finished;
    private int splashHeight;
    private Image splashIcon;
    private String statusText;
    private String qPassId;
    /**
     * Starts at -2, which means no usable answer. -1 marks a SecurityException during the request.
     * Any other value is the server's code.
     */
    private int licenseCode;
    private HttpConnection connection;
    private DataInputStream responseStream;
    /**
     * Times are in milliseconds. Both stay at -1 until they are restored from the record store or
     * set by run.
     */
    private long lastVerifyTime;
    private long installTime;
    /**
     * Set by checkLicense and read by run, so it must be decided before the thread starts.
     */
    private boolean needsVerify;

    public LicenseSplashCanvas(Verifier context) throws LicenseException {
        this.verifyThread = null;
        this.finished = false;
        this.splashHeight = 32;
        this.splashIcon = null;
        this.statusText = null;
        this.qPassId = null;
        this.licenseCode = -2;
        this.connection = null;
        this.responseStream = null;
        this.needsVerify = true;
        this.context = context;
        this.lastVerifyTime = -1L;
        this.installTime = -1L;
        this.carrierDeviceId = null;
        this.verifyUrl = null;
        // Each required property is checked in turn. The first one that is missing throws a
        // LicenseException carrying that property's name.
        this.verifyUrl = this.context.midlet.getAppProperty("MRC-VerifyUrl");
        if (this.verifyUrl == null) {
            throw new LicenseException("MRC-VerifyUrl");
        } else {
            this.carrierDeviceId = this.context.midlet.getAppProperty("CarrierDeviceId");
            if (this.carrierDeviceId == null) {
                throw new LicenseException("CarrierDeviceId");
            } else {
                this.qPassId = this.context.midlet.getAppProperty("QPassId");
                if (this.qPassId == null) {
                    throw new LicenseException("QPassId");
                } else {
                    // For example, base V, QPassId Q and CarrierDeviceId D give
                    // V?appId=Q&subid=D&apiVer=1.0.5.
                    this.verifyUrl = new StringBuffer().append(this.verifyUrl).append("?appId=").append(this.qPassId).append("&subid=").append(this.carrierDeviceId).append("&apiVer=").append(1).append(".").append(0).append(".").append(5).toString();
                    LicenseSplashCanvas canvas = this;
                    RecordStore store = null;
                    DataInputStream input = null;
                    ByteArrayInputStream bytesIn = null;

                    // restore the stored license state: result, last verification and install time
                    try {
                        // Opening without create throws if the store does not exist yet. The catch
                        // below then leaves the fields at their defaults. The reads must follow
                        // saveRecord's order: one byte, then two longs.
                        if ((store = RecordStore.openRecordStore("spoon_mrc", false)) != null) {
                            bytesIn = new ByteArrayInputStream(store.getRecord(1));
                            input = new DataInputStream(bytesIn);
                            this.context.result = input.readByte();
                            canvas.lastVerifyTime = input.readLong();
                            canvas.installTime = input.readLong();
                            input.close();
                            input = null;
                            bytesIn.close();
                            bytesIn = null;
                            store.closeRecordStore();
                            store = null;
                        }

                    } catch (Exception e) {
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (bytesIn != null) {
                                bytesIn.close();
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Writes the current state back right away, which creates the store and record
                    // 1 on first use.
                    this.saveRecord();
                    if (this.context.verified) {
                        LicenseSplashCanvas splash = this;

                        try {
                            splash.splashIcon = this.loadIcon();
                            if (splash.splashIcon != null) {
                                splash.splashHeight = splash.splashIcon.getHeight() + 4;
                                // For example, an 80-pixel icon gives 84. That is cut to 64 on a
                                // screen 128 or fewer pixels high, and kept at 84 on a taller one.
                                if (splash.splashHeight > 68 && this.getHeight() <= 128) {
                                    splash.splashHeight = 64;
                                }

                                return;
                            }

                            // Without an icon, the band is 64 high on small screens and 32
                            // otherwise.
                            if (this.getHeight() <= 128) {
                                splash.splashHeight = 64;
                                return;
                            }

                            splash.splashHeight = 32;
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the result as it stands on return. If waitThread is false and a check was just
     * started, that result may still be the stored one.
     */
    public final synchronized boolean checkLicense(boolean waitThread) {
        Thread thread = this.verifyThread;
        boolean startVerify = false;
        long now = System.currentTimeMillis();

        try {

            // a valid result is trusted for one day unless verification is forced
            if (this.context.result != 0 || now >= this.lastVerifyTime + 86400000L) {
                this.needsVerify = true;
                startVerify = true;
            } else {
                this.needsVerify = false;
                // Only the exact strings "true" and "TRUE" force a check inside the one-day
                // window.
                String alwaysVerify = this.context.midlet.getAppProperty("MRC-AllwaysVerify");
                if (alwaysVerify != null && (alwaysVerify.equals("true") || alwaysVerify.equals("TRUE"))) {
                    this.needsVerify = true;
                    startVerify = true;
                }
            }

            if (startVerify) {
                // Only one thread is started at a time; run clears verifyThread when it ends. If a
                // thread is already running, the local copy still lets the caller join it.
                if (this.verifyThread == null) {
                    thread = this.verifyThread = new Thread(this);
                    this.verifyThread.start();
                    Thread.yield();
                }

                if (thread != null && waitThread) {
                    // An interruption here is swallowed by the catch below, and the current result
                    // is returned.
                    thread.join();
                }
            }
        } catch (Exception e) {
        }

        return this.isLicenseValid();
    }

    /**
     * Returns null when no path is found or the image cannot be created, because every exception
     * is caught.
     */
    private Image loadIcon() {
        Image icon = null;

        try {
            Object unusedValue = null;
            String iconPath = this.context.midlet.getAppProperty("MIDlet-Icon");
            if (iconPath == null) {
                String midletEntry = this.context.midlet.getAppProperty("MIDlet-1");
                if (midletEntry != null) {
                    // the icon path is the second comma-separated field of the entry
                    int comma = midletEntry.indexOf(",");
                    // For example, "Name,/icon.png,Main" yields "/icon.png". An entry with fewer
                    // than two commas makes substring throw, and that leaves the icon null.
                    iconPath = midletEntry.substring(comma + 1, midletEntry.indexOf(",", comma + 1));
                }
            }

            if (iconPath != null && iconPath.trim().length() != 0) {
                icon = Image.createImage(iconPath);
            }
        } catch (Exception e) {
        }

        return icon;
    }

    /**
     * Record layout: the low byte of the result, then lastVerifyTime, then installTime. Every
     * failure is swallowed.
     */
    private void saveRecord() {
        RecordStore store = null;
        DataOutputStream output = null;
        ByteArrayOutputStream bytesOut = null;

        try {
            if ((store = RecordStore.openRecordStore("spoon_mrc", true)) != null) {
                bytesOut = new ByteArrayOutputStream();
                (output = new DataOutputStream(bytesOut)).write(this.context.result);
                output.writeLong(this.lastVerifyTime);
                // The install time is taken from the verification time only while it is still
                // unset. It can therefore stay -1 if lastVerifyTime is -1 too.
                if (this.installTime <= 0L) {
                    this.installTime = this.lastVerifyTime;
                }

                output.writeLong(this.installTime);
                // The first save adds the record, which becomes id 1. Later saves overwrite id 1.
                if (store.getNumRecords() <= 0) {
                    store.addRecord(bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
                } else {
                    store.setRecord(1, bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
                }

                bytesOut.close();
                bytesOut = null;
                output.close();
                output = null;
                store.closeRecordStore();
                store = null;
            }

        } catch (Exception e) {
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (bytesOut != null) {
                    bytesOut.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * The result is left in licenseCode, and the method always returns null. The rnd timestamp
     * makes each request URL distinct.
     */
    private String requestLicenseCode() {
        String url = new StringBuffer().append(this.verifyUrl).append("&rnd=").append(System.currentTimeMillis()).toString();

        try {
            try {
                this.setPhase((byte) 0);
                this.connection = (HttpConnection)Connector.open(url);
                if (this.connection != null) {
                    this.responseStream = this.connection.openDataInputStream();
                    this.licenseCode = this.connection.getResponseCode();
                }

                this.setPhase((byte) 1);
                // Any HTTP status other than 200 becomes -2.
                if (this.licenseCode == 200) {
                    // the code comes from a header or, failing that, from the response body
                    this.licenseCode = this.connection.getHeaderFieldInt("X-MRC-LicenseCode", -2);
                    if (this.licenseCode == -2) {
                        // An unknown content length of -1 makes the array allocation throw. A body
                        // that is not an integer makes parseInt throw. Both land in the catch and
                        // set -2.
                        byte[] body = new byte[(int)this.connection.getLength()];
                        if (this.responseStream != null) {
                            this.responseStream.readFully(body);
                            String text = new String(body);
                            this.licenseCode = Integer.parseInt(text.trim());
                        }

                        this.responseStream.close();
                        this.responseStream = null;
                    }
                } else {
                    this.licenseCode = -2;
                }

                if (this.connection != null) {
                    this.connection.close();
                }

                this.connection = null;
            } catch (SecurityException e) {
                this.licenseCode = -1;

                return null;
            } catch (Exception e) {
                this.licenseCode = -2;

                return null;
            }
        } finally {
            // Closes and clears the connection and stream on every path, including the early
            // returns, so run never sees stale handles.
            try {
                if (this.connection != null) {
                    this.connection.close();
                }

                this.connection = null;
                if (this.responseStream != null) {
                    this.responseStream.close();
                }

                this.responseStream = null;
            } catch (Exception e) {
                this.connection = null;
                this.responseStream = null;
            }

        }

        return null;
    }

    /**
     * Fills the screen white and draws a black band of splashHeight centred vertically. The icon
     * sits at its left and the status text is drawn in white.
     */
    public final void paint(Graphics graphics) {
        boolean unusedFlag = false;
        boolean unusedFlag2 = false;
        boolean centered = true;
        int textX = this.getWidth() >> 1;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // For example, a screen 160 high with a band of 32 gives top = 80 - 16 - 1 = 63.
        int top = (this.getHeight() >> 1) - (this.splashHeight >> 1);
        --top;
        graphics.setColor(0);
        graphics.drawRect(0, top, this.getWidth() - 1, this.splashHeight + 1);
        graphics.setColor(0);
        graphics.fillRect(1, top + 1, this.getWidth() - 1, this.splashHeight);
        if (this.splashIcon != null) {
            // 20 is TOP|LEFT.
            graphics.drawImage(this.splashIcon, 1, top + 2, 20);
            if (this.statusText != null) {
                int unusedInt = 0;
                boolean unusedFlag3 = false;
                int textWidth = graphics.getFont().stringWidth(this.statusText);
                int iconRight = 1 + this.splashIcon.getWidth() + 4;
                // text that does not fit centered is drawn left-aligned beside the icon
                if (this.getWidth() - iconRight < textWidth) {
                    centered = false;
                    // For example, an icon 24 wide gives iconRight 29, so the text starts at x 28.
                    textX = iconRight - 1;
                }
            }
        }

        if (this.statusText != null) {
            graphics.setColor(255, 255, 255);
            // 16|1 anchors TOP|HCENTER at the screen centre. 16|4 anchors TOP|LEFT beside the
            // icon. The text sits a quarter of the way down the band.
            graphics.drawString(this.statusText, textX, top + (this.splashHeight >> 2) - 2, 16 | (centered ? 1 : 4));
        }

    }

    /**
     * Steps in order: show the splash, fetch the code, map it to a result, show the final status,
     * save, then restore the previous screen. All exceptions are swallowed, so the cleanup below
     * always runs.
     */
    public final void run() {
        Display display = null;
        Displayable previous = null;
        long now = System.currentTimeMillis();

        try {
            // The previous screen is kept so it can be shown again once the splash is done.
            if (this.context.verified) {
                display = Display.getDisplay(this.context.midlet);
                previous = ScreenManager.getCurrent(display);
                ScreenManager.show(display, this);
                this.repaint();
                this.serviceRepaints();
            }

            if (this.needsVerify) {
                this.requestLicenseCode();
            }

            this.setPhase((byte) 2);
            if (this.context.verified && this.needsVerify) {
                this.repaint();
                this.serviceRepaints();
            }

            if (this.context.verified && this.needsVerify) {
                this.repaint();
                this.serviceRepaints();
            }

            if (this.needsVerify) {
                // 900 sets result 0, 901 sets 2, 902 sets 1 and 903 sets -1. Only 0 and -1 count
                // as valid. Each known code also records the time.
                switch (this.licenseCode) {
                    case -1:
                        this.lastVerifyTime = now;
                        // After a SecurityException, the time is still recorded. A result of -1 is
                        // moved to 2 once the install is at least a day old. For example,
                        // installTime T and now T + 86400000 gives 2.
                        if (this.context.result == -1 && this.installTime > 0L && this.installTime + 86400000L <= now) {
                            this.markVerified(now);
                        }
                        break;
                    case 900:
                        this.lastVerifyTime = now;
                        this.context.result = 0;
                        break;
                    case 901:
                        this.markVerified(now);
                        break;
                    case 902:
                        this.lastVerifyTime = now;
                        this.context.result = 1;
                        break;
                    case 903:
                        this.lastVerifyTime = now;
                        this.context.result = -1;
                        break;
                    default:
                        // For -2 or an unknown code, the result is kept and the time is set only
                        // if none was recorded. A stale time leaves the next checkLicense due to
                        // verify again.
                        if (this.lastVerifyTime <= 0L) {
                            this.lastVerifyTime = now;
                        }
                }
            }

            this.setPhase((byte) 3);
            this.setPhase((byte) 4);
            // Phase 4 has just set the final status text. It is painted, held for 100 ms if a
            // request was made, and painted again.
            if (this.context.verified) {
                this.repaint();
                this.serviceRepaints();
                if (this.needsVerify) {
                    Thread.sleep(100L);
                } else {
                    Thread.yield();
                }

                this.repaint();
                this.serviceRepaints();
            }

            // The record is saved only when a check ran, since otherwise nothing changed.
            if (this.needsVerify) {
                this.saveRecord();
            }

            // The final status stays visible for two seconds before the earlier screen is shown
            // again.
            if (this.context.verified) {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(2000L);
                if (previous != null) {
                    ScreenManager.show(display, previous);
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        } catch (Exception e) {
        }

        // Clearing this lets the next checkLicense start a new thread.
        this.verifyThread = null;
        LicenseSplashCanvas canvas = this;

        try {
            System.gc();
            Thread.yield();
            if (this.connection != null) {
                this.connection.close();
            }

        } catch (Exception e) {
        }
    }

    /**
     * True only when the result is 0 or -1.
     */
    private boolean isLicenseValid() {
        return this.context.result != 0 && this.context.result != -1 ? false : true;
    }

    /**
     * Always stores the phase in context.status. Status text changes only when context.verified is
     * set. Phase 3 leaves the text as it was, and phase 4 chooses the text from isLicenseValid.
     */
    private void setPhase(byte phaseId) {
        try {
            this.context.status = phaseId;
            if (this.context.verified) {
                switch (this.context.status) {
                    case 0:
                        this.statusText = "Connecting...";
                        break;
                    case 1:
                        this.statusText = "Retrieving Data...";
                        break;
                    case 2:
                        this.statusText = "Validating License...";
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        if (this.isLicenseValid()) {
                            this.statusText = "License Valid";
                        } else {
                            this.statusText = "Invalid License";
                        }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sets result 2, which isLicenseValid treats as invalid, and stamps the verification time.
     */
    private void markVerified(long now) {
        this.lastVerifyTime = now;
        this.context.result = 2;
    }
}
