/*
 * Decides whether the process runs in a cloud environment by checking, in turn, an AWS SDK region
 * lookup, an OS-specific command whose output is searched for a marker string, and a static flag
 * set from outside. isCloudEnv short-circuits. The command runs only when no region is found, and
 * the flag is read only when the command check also fails.
 */
package com.telnorio.t3simpleserver.util;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environments {
	
	private static final Logger logger = LoggerFactory.getLogger(Environments.class);

	private static final String AZURE_LINUNX_KEY = "unknown-245";
	private static final String AZURE_WINDOWS_KEY = "Azure";
	/**
	 * This field is public and mutable, and isGCPEnv() just returns it; it affects isCloudEnv only
	 * if it is set before that call.
	 */
	public static boolean isGCPEnv = false;
	
	/**
	 * Pairs each supported OS with the command to run and the text whose presence in the command's
	 * standard output counts as a match.
	 */
	enum OSType{
	    WINDOWS ("tasklist", AZURE_WINDOWS_KEY), 
	    LINUX ("grep " + AZURE_LINUNX_KEY + " /var/lib/dhcp/dhclient.eth0.leases", AZURE_LINUNX_KEY);
	    
	    private String command;
	    private String expectResult;
	    
	    OSType(String command, String expectResult){
	        this.command = command;
	        this.expectResult = expectResult;
	    }
	    
	    private String getCommand(){
	        return command;
	    }
	    
	    private boolean isAcceptable(String result){
	        return result.contains(expectResult);
	    }
	}
	
	/**
	 * Any exception from the region lookup is printed and treated as not running there; a null
	 * region also yields false.
	 */
	private static boolean isAWSEnv() {
		try {
			Region region = Regions.getCurrentRegion();
			return region != null ? true : false;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * An unsupported OS raises an IOException from getOperationSystemType, and, like a failing
	 * command, it makes this method return false.
	 */
	private static boolean isAzureEnv() {
		try {
			OSType operationSystemType = getOperationSystemType();
			String command = operationSystemType.getCommand();
			String runCommand = runCommand(command);
			return operationSystemType.isAcceptable(runCommand);
		} catch (IOException e) {
			return false;
		}
	}
	
	private static boolean isGCPEnv() {
		return isGCPEnv;
	}
	
	private static final OSType getOperationSystemType() throws IOException{
	    OSType detectedOS;
	    // Matches on the upper-cased os.name prefix; anything other than Windows or Linux throws.
	    String osName = System.getProperty("os.name").toUpperCase();
	    if (osName.startsWith("WINDOWS")) {
	        detectedOS = OSType.WINDOWS;
	    } else if(osName.startsWith("LINUX")) {
	        detectedOS = OSType.LINUX;
	    } else {
	    	throw new IOException("unknown operating system: " + osName);
	    }
	    return detectedOS;
	}
	
	/**
	 * Reads standard output byte by byte until end of stream and casts each byte to a char, so
	 * only single-byte text comes through unchanged; standard error is not read.
	 */
	private static final String runCommand(String commandString) throws IOException {
	    Process p = Runtime.getRuntime().exec(commandString);
	    try {
	        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
	        StringBuilder builder = new StringBuilder();
	        for (;;) {
	            int c = stdoutStream.read();
	            if (c == -1) {
	                break;
	            }
	            builder.append((char) c);
	        }
	        String outputText = builder.toString();
	        stdoutStream.close();
	        return outputText;
	    } finally {
	        // Also closes stdin and stderr, and ends the command when reading stdout fails.
	        p.destroy();
	    }
	}
	
	public static boolean isCloudEnv() {
		boolean awsEnv = isAWSEnv();
		logger.debug("isCloudEnv : {}", awsEnv);
		return awsEnv || isAzureEnv() || isGCPEnv();
	}
	
	public static void main(String[] args) {
		System.out.println(isCloudEnv());
	}
}
