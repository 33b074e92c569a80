/*
 * Supplies the fixed table of parser event names in EVENT_NAMES, built by initEventNames when the
 * interface is initialized. Before returning the names, initEventNames calls
 * Session.setAppletInstance with a null instance and two long strings. Initializing this interface
 * therefore also makes that call, with whatever effects it has.
 */
package unnamed;

import com.trend.iwss.jscan.appscan.runtime.Session;

/**
 * Names of the xml/wml parser events.
 */
public interface XmlEventNames {
    /**
     * Eleven names, indexed 0 to 10, in the order the initializer lists them. The array is built
     * once, when the interface is initialized.
     */
    public static final String[] EVENT_NAMES = initEventNames();
    
    static String[] initEventNames() {
        // The first string is a list of key=value settings separated by newlines. The second is a
        // newline-separated list of keyed message texts, several with {0}-style placeholders. Both
        // are passed as they are, along with a null first argument.
        Session.setAppletInstance(null , "thread.thread_num_limited=true\nfile.write.state=disabled\nnet.connect_ex_dom_list=\nmmc.sess_cab_act.block_unsigned=false\nmmc.sess_cab_act.action=validate\nmmc.sess_pe_act.block_blacklisted=false\nmmc.sess_pe_act.block_invalid=true\njscan.sess_applet_act.stub_out_blocked_applet=true\nfile.destructive.in_list=\njscan.sess_applet_act.block_all=false\nfile.write.in_list=\nfile.nondestructive.in_list=\nwindow.num_limited=true\nfile.read.state=disabled\njscan.session.origin_uri=http://surfnet.dl.sourceforge.net/sourceforge/kxml/kxml2-min-2.3.0.jar\nfile.nondestructive.state=disabled\njscan.session.user_ipaddr=10.1.100.86\nnet.connect_other=false\nthread.thread_num_max=8\nfile.destructive.ex_list=\nfile.nondestructive.ex_list=\nfile.write.ex_list=\njscan.sess_applet_act.sig_invalid=block\nfile.read.in_list=\nmmc.sess_cab_act.block_invalid=true\njscan.session.policyname=TU1DIERlZmF1bHQgUG9saWN5\nmmc.sess_pe_act.action=validate\nthread.threadgroup_create=false\nnet.connect_in_dom_list=\nnet.bind_enable=false\njscan.sess_applet_act.sig_trusted=pass\njscan.session.user_name=10.1.100.86\njscan.session.user_hostname=\nfile.read.ex_list=\njscan.sess_applet_act.sig_blacklisted=block\nnet.connect_src=true\njscan.session.daemon_protocol=http\nmmc.sess_pe_act.block_unsigned=false\njscan.sess_applet_act.unsigned=instrument\nfile.destructive.state=disabled\nmmc.sess_cab_act.block_blacklisted=true\nwindow.num_max=5" , "instr.action.send_data=send data to {0}\ninstr.action.invoke_sys_noarg=invoke the {0}.{1}() operation\ninstr.msg.dialog.applet_terminated=APPLET TERMINATED\ninstr.button.no=No\ninstr.button.allow=Allow\ninstr.action.bind_local=bind local port {0}\ninstr.action.policy_stop_error=Applet disabled by IWSS Javascan site policy.\ninstr.action.connect=connect to {0}\ninstr.action.runtime.exec=run the following executable: {0}\ninstr.action.invoke_sys_arg=invoke the {0}.{1}() operation on {2}\ninstr.button.yes=Yes\ninstr.action.policy_security_exception=The Applet is not allowed to {0} by IWSS Javascan site policy.\ninstr.action.file.write=perform a write operation on file {0}\ninstr.dialog.title.applet_alert=--APPLET ALERT--\ninstr.action.receive_data=receive data from {0}\ninstr.action.bind_local_unspec=bind to a free local port\ninstr.msg.dialog.applet_stopped=The applet has been terminated because it was attempting to perform an action that violates corporate security policy.\ninstr.msg.thread.limit=have more than {0} active threads\ninstr.msg.dialog.ask_stop_applet=Do you want to stop the applet now?\ninstr.msg.window.limit=have more than {0} active windows\ninstr.action.file.nondestructive_alt=access \"{0}\" state attributes\ninstr.action.invoke=invoke {0}\ninstr.button.ok=OK\ninstr.msg.dialog.action_warning_start=The applet is attempting to {0}\ninstr.msg.thread.group_limit=create new thread groups\ninstr.button.stop_applet=Stop Applet\ninstr.action.file.destructive_alt=perform a \"{0}\" state change operation\ninstr.action.file.nondestructive=access the \"{1}\" state attributes of file {0}\ninstr.action.file.destructive=perform a \"{1}\" state change operation on file {0}\ninstr.button.disallow=Disallow\ninstr.action.file.read=perform a read operation on file {0}" );
        // Each call builds a new array; EVENT_NAMES holds the one made during initialization.
        return  new String[]{
            "START_DOCUMENT","END_DOCUMENT","START_TAG","END_TAG","TEXT",
            "CDSECT", "ENTITY_REF", "IGNORABLE_WHITESPACE", "PROCESSING_INSTRUCTION",
            "COMMENT", "DOCDECL"
        };
    }

}
