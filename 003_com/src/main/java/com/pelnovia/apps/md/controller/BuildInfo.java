/*
 * Prints one space-separated line to standard output, built from the command-line arguments. Each
 * argument either becomes a piece of build information from a new Main or is echoed as given.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.util.List;

/**
 * Service class used to echo various bits of Main's build info.
 */
public class BuildInfo
{

	private static void printUsage()
	{
		System.err.println("java com.pelnovia.apps.md.controller.BuildInfo [-b|-v|-d|-h|-w|argstoecho]*");
	}

	public static void main( String[] args )
	{
		Main m = new Main();
		StringBuilder sb = new StringBuilder();
		for( String arg : args ) {
			if( sb.length() > 0 ) {
				sb.append( ' ' );
			}
			// Arguments are tested against the recognised options in order. The first match wins,
			// and an argument that matches none falls through to the final branch and is echoed.
			if( arg.equals( "" ) ) {
				sb.append( m.getBuild() );
			} else if( arg.equals( "" ) ) {
				sb.append( m.getVersion() );
			} else if( arg.equals( "" ) ) {
				sb.append( "Pelnovia 2024.2 (5136)" );
			} else if( arg.equals( "" ) ) {
				// numeric version of the form major.minor.build.0
				String numVersion = m.getVersion();
				// Each dot-separated part of the version goes through StringUtils.stripNonNumbers
				// and is kept only if an integer remains. If fewer than two parts survive, ".0" is
				// added until there are two, then the build and ".0" follow. For example, a lone
				// part "7" with build 5136 gives "7.0.5136.0".
				List<String> nums = StringUtils.splitIntoList( numVersion, '.' );
				int numNums = 0;
				for( String num : nums ) {
					num = StringUtils.stripNonNumbers( num, '0' );
					if( StringUtils.isInteger( num ) ) {
						if( sb.length() > 0 ) {
							sb.append( '.' );
						}
						++numNums;
						sb.append( num );
					}
				}
				while( numNums < 2 ) {
					sb.append( '.' ).append( '0' );
					++numNums;
				}
				sb.append( '.' ).append( m.getBuild() ).append( ".0" );
			} else if( arg.equals( "" ) ) {
				// Exits with status 1 before anything is written to standard output.
				printUsage();
				System.exit( 1 );
			} else {
				sb.append( arg );
			}
		}
		System.out.print( sb.toString() );
	}

}
