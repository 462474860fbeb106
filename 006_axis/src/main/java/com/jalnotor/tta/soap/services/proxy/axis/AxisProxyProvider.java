package com.jalnotor.tta.soap.services.proxy.axis;

import com.jalnotor.cid.security.jceprovider.TtaProvider;

import java.security.Security;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.providers.java.JavaProvider;

/**
 * <CODE>AxisProxyProvider</CODE> serves as the default provider for
 * all Web Service invocations using a proxy service to access
 * the actual Web Service.
 *
 */

public class AxisProxyProvider extends JavaProvider {

  private static final long serialVersionUID = -460014177967059461L;

  private static final String KEY_HOST = "host";
  private static final String KEY_PORT = "port";
  private static final String KEY_AUTHENTICATION = "authentication";
  private static final String KEY_ALLOWEDMETHODS = "allowedMethods";

  /**
   * Initialises the security provider for securing information transmission.
   *
   */

  public AxisProxyProvider() {

    Security.addProvider( new TtaProvider() );

  }   // AxisProxyProvider

  /**
   * Invokes the method associated with the given <code>context</CODE>.
   *
   * @param context A MessageContext resulting from deserializing a SOAP message.
   *
   * @throws AxisFault
   */

  public void invoke( MessageContext context ) throws AxisFault {

    SOAPService service = context.getService();

    SOAPEnvelope env = context.getRequestMessage().getSOAPEnvelope();
    Message msg = context.getResponseMessage();
    SOAPEnvelope resEnv = null;

    if( msg == null ) {

      resEnv = new SOAPEnvelope( context.getSOAPConstants(), context.getSchemaVersion() );
      context.setResponseMessage( new Message( resEnv ) );

    } else {

      resEnv = msg.getSOAPEnvelope();

    }

    processMessage( context, env, resEnv, service );

  }   // invoke

  /**
   * Invoke the requested service.
   *
   * @param msgContext The MessageContext context associated with the message.
   * @param reqEnv The SOAPEvelope associated with the incoming request.
   * @param resEnv The SOAPEvelope associated with the response.
   * @param object The object hosting the requested service.
   *
   * @throws AxisFault
   *
   * @see org.apache.axis.providers.java.JavaProvider#processMessage(org.apache.axis.MessageContext,org.apache.axis.message.SOAPEnvelope,org.apache.axis.message.SOAPEnvelope,java.lang.Object)
   */

  public void processMessage( MessageContext msgContext, SOAPEnvelope reqEnv, SOAPEnvelope resEnv, Object object ) throws AxisFault {

    try {

      AxisProxyTransport proxyTrans = null;
      Handler service = (Handler)object;
      Hashtable options = service.getOptions();
      String host = (String)options.get( KEY_HOST );
      String authentication = (String)options.get( KEY_AUTHENTICATION );
      int portNumber = Integer.parseInt((String)options.get( KEY_PORT ));
      String allowedMethods = (String)options.get( KEY_ALLOWEDMETHODS );

      if( !allowedMethods.equalsIgnoreCase( "*" ) ) {

        String method = reqEnv.getFirstBody().getQName().getLocalPart();
        StringTokenizer st = new StringTokenizer( allowedMethods, " \t\n\r\f," );
        String tok = null;
        boolean isPass = false;

        while( st.hasMoreTokens() ) {

          tok = st.nextToken();

          if( method.equalsIgnoreCase( tok ) ) {

            isPass = true;

            break;

          }

        }

        if( !isPass ) {

          throw new Exception( "Unable to process request for service " + method );

        }

      }

      AxisMessageContext axisContext = new AxisMessageContext( reqEnv, resEnv, msgContext );

      proxyTrans = AxisProxyTransport.getInstance( host, portNumber, authentication );
      proxyTrans.sendMessage( axisContext );

      resEnv.addBodyElement( axisContext.getBodyElement() );

    } catch( Exception e ) {

      e.printStackTrace();

      log( "Service: " + msgContext.getTargetService() );
      log( "Method: " + ( reqEnv.getFirstBody() == null ? null : reqEnv.getFirstBody().getQName().getLocalPart() ) );

      throw AxisFault.makeFault( e );

    }

  }   // processMessage

  /**
   * Logs or prints the given <CODE>String</CODE> to a stream or "standard output".
   *
   * @param message The <CODE>String</CODE> to be logged or printed.
   */

  private void log( String message ) {

    System.out.println( (new Date()).toString() + " " + "AxisProxyProvider" );
    System.out.println( message );

  }   // log

}   // AxisProxyProvider
