package javay.microedition.lcdui;

// The MIDlet base that libo.MIDlet reaches Display, platformRequest, notifyPaused and getAppProperty through
public abstract class MIDhack extends javax.microedition.midlet.MIDlet {
}
