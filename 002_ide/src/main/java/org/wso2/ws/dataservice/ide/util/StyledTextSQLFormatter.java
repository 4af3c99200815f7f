/*
 * Applies syntax colouring to an SQL statement shown in an SWT StyledText. getWordList cuts the
 * text into positioned words at the characters SQLKeywords.isSeparator accepts, and
 * setWordFormatting colours each word as a keyword, an integer or plain text.
 * setStringTypeFormatting colours quoted runs, and setParenthesisFormatting colours brackets
 * outside quotes and bolds a matched pair when the caret sits just after either bracket. Each
 * method sets its own style ranges straight on the widget, and setStyleRange replaces earlier
 * styles where ranges overlap, so the order in which a caller runs them decides which colour wins.
 */
package org.wso2.ws.dataservice.ide.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.wso2.ws.dataservice.ide.data.SQLKeywords;

public class StyledTextSQLFormatter {
	
	/**
	 * Separators never become words, and runs of consecutive separators yield no empty words. Each
	 * word's start is inclusive and its end exclusive: if space and comma are separators, "a, b"
	 * gives "a" at [0,1) and "b" at [3,4). Empty contents give an empty array.
	 */
	public static TextWord[] getWordList( String contents )
	{
		ArrayList words = new ArrayList();
		int startPos = 0;
		for( int i = 0 ; i < contents.length() ; i ++  )
		{
			if( SQLKeywords.isSeparator( contents.substring( i, i + 1 )))
			{
				// When i equals startPos, the previous character was a separator or i is the text
				// start, so there is no word to emit.
				if( i != startPos )
				{
					words.add( new TextWord(  contents.substring( startPos, i ), startPos, i  ) );
				}
				startPos = i + 1 ;
			}
		}
		// Emits the trailing word when the text does not end with a separator; without this the
		// last word would be lost.
		if( startPos < contents.length()   ) 
		{
			words.add( new TextWord(  contents.substring( startPos, contents.length() ), startPos, contents.length()  ) );
			
		}
		
		

		// Copies the untyped list into a typed array in the same order, so positions stay
		// ascending.
		TextWord[] result = new TextWord[ words.size() ];
		int i = 0 ;
		for (Iterator iterator = words.iterator(); iterator.hasNext();) {
			TextWord txtWord = (TextWord) iterator.next();
			result[i] = txtWord ;
			i ++ ;
		}

		return result ;
	}
	
	/**
	 * Only word characters get a range; separators keep whatever style they already had. Three
	 * colours are created on each call from the shell's display.
	 */
	public static void setWordFormatting( StyledText sqlStatementText, Shell shell )
	{
		TextWord[] words = getWordList( sqlStatementText.getText() );

		Color keywordColor =  new Color( shell.getDisplay() , 0,0,255) ;
		Color normalColor =  new Color( shell.getDisplay() ,0,0,0) ;
		Color numberColor =  new Color( shell.getDisplay() ,127,0,0) ;
		
		for (int i = 0; i < words.length ; i++) {
			TextWord textWord = words[i];
			StyleRange styleRange = new StyleRange();
			Color color ;
			// Keywords are blue, integers dark red, everything else black, all in normal font
			// style.
			if( SQLKeywords.isKeyword( textWord.getWord() ) )
			{
				color = keywordColor ;
				styleRange.fontStyle = SWT.NORMAL ;
			}
			else
			{
				boolean isInteger = false ; 
				try
				{
					// parseInt serves only as a test: "42" counts, but "12.5" or a number beyond
					// the int range throws and stays black.
					Integer.parseInt( textWord.getWord() ) ;
					isInteger = true ;
				}
				catch( Exception e )
				{
				}
				if( isInteger )
					color = numberColor ;
				else
				color = normalColor ;
				styleRange.fontStyle = SWT.NORMAL ;
			}
			styleRange.start = textWord.getStartPosition();
			// End is exclusive, so the length is the word's character count.
			styleRange.length = textWord.getEndPosition() - textWord.getStartPosition();
			
			styleRange.foreground = color ;
			sqlStatementText.setStyleRange(styleRange);
		}
	}
	
	/**
	 * Pairs each opening quote with the next quote of the same kind that is not preceded by a
	 * backslash; the other quote kind inside is ignored, so in 'it"s' the whole run is green. The
	 * range covers both quotes. A quote left open colours everything from it to the end of the
	 * text.
	 */
	public static void setStringTypeFormatting( StyledText sqlStatementText, Shell shell )
	{
		Color textColor =  new Color( shell.getDisplay() , 0,100,0) ;		

		String expectedQuote = "";
		int startPos = 0;
		
		for( int i = 0 ; i < sqlStatementText.getText().length()  ; i ++ )
		{
			String character = sqlStatementText.getText().substring( i, i + 1 );
			if( isQuote( character ) )
			{
				if( expectedQuote.equalsIgnoreCase("") )
				{
					startPos = i ;
					expectedQuote = character ;
				}
				else
				{
					// A matching quote preceded by a backslash counts as escaped and does not
					// close the string.
					if (character.equalsIgnoreCase(expectedQuote)	&& !((i != 0) && sqlStatementText.getText().substring( i - 1, i ).equalsIgnoreCase("\\")))
					{
						StyleRange styleRange = new StyleRange();
						styleRange.fontStyle = SWT.NORMAL ;
						styleRange.start = startPos ;
						// Adds one to include the closing quote: quotes at 3 and 7 give start 3
						// and length 5.
						styleRange.length = i - startPos + 1 ;
						styleRange.foreground = textColor ;
						sqlStatementText.setStyleRange(styleRange);
						expectedQuote = "" ;
					}
				}
			}
		}
		
		// Handles an unterminated string still open at the end of the text.
		if( ! expectedQuote.equalsIgnoreCase("") )
		{
			StyleRange styleRange = new StyleRange();
			styleRange.fontStyle = SWT.NORMAL ;
			styleRange.start = startPos ;
			styleRange.length = sqlStatementText.getText().length() - startPos ;
			styleRange.foreground = textColor ;
			sqlStatementText.setStyleRange(styleRange);
			expectedQuote = "" ;
		}
		
		

	}

	/**
	 * The argument is a single character; for quote marks equalsIgnoreCase behaves like equals.
	 */
	private static boolean isQuote(String character) {
		return ( character.equalsIgnoreCase("\"") || character.equalsIgnoreCase("'") ) ;
	}
	
	/**
	 * Follows the same quote state as setStringTypeFormatting so brackets inside strings are
	 * skipped. Openers are painted black and pushed on a stack. A closer pops the latest opener: a
	 * matching kind paints it black, a different kind paints it grey and pushes the opener back,
	 * and an empty stack paints it grey. Openers never closed stay black.
	 */
	public static void setParenthesisFormatting( StyledText sqlStatementText, Shell shell )
	{
		// Maps each closer to its opener: containsValue detects openers, containsKey detects
		// closers.
		HashMap parenthesisSet = new HashMap() ;
		parenthesisSet.put( ")", "(" );
		parenthesisSet.put( "]", "[" );
		parenthesisSet.put( "}", "{" );

		Stack paraStack = new Stack() ;
		Color matchColor = new Color( shell.getDisplay(), 0, 0, 0 );
		Color noMatchColor = new Color( shell.getDisplay(), 127, 127, 127 );
		
		// The caret offset lies after the character it follows, so caretPos - 1 is the character
		// just before the caret.
		int caretPos = sqlStatementText.getCaretOffset();
		String expectedQuote = "";
		for( int i = 0 ; i < sqlStatementText.getText().length()  ; i ++ )
		{
			String character = sqlStatementText.getText().substring( i, i + 1 );

			if( isQuote( character ) )
			{
				if( expectedQuote.equalsIgnoreCase("") )
				{
					expectedQuote = character ;
				}
				else
				{
					if (character.equalsIgnoreCase(expectedQuote)	&& !((i != 0) && sqlStatementText.getText().substring( i - 1, i ).equalsIgnoreCase("\\")))
					{
						expectedQuote = "" ;
					}
				}
			}
			else
			{
				if( expectedQuote.equalsIgnoreCase("") )
				{
					if( parenthesisSet.containsValue( character ) )
					{
						TextWord word = new TextWord( character, i, i + 1 );
						
						
						StyleRange styleRange = new StyleRange();
						styleRange.fontStyle = SWT.NORMAL ;
						styleRange.start = word.getStartPosition();
						styleRange.length = word.getEndPosition() - word.getStartPosition();
						
						styleRange.foreground = matchColor ;
						sqlStatementText.setStyleRange(styleRange);						
						
						
						
						paraStack.push( word );
					}
					else
					{
						if( parenthesisSet.containsKey( character ) )
						{
							if( paraStack.isEmpty() )
							{
								// closing bracket without any opening one
								StyleRange styleRange = new StyleRange();
								styleRange.start = i ;
								styleRange.length = 1 ;
								styleRange.fontStyle = SWT.NORMAL ;
								styleRange.foreground = noMatchColor ;
								sqlStatementText.setStyleRange(styleRange);
								// Nothing was popped, so the scan moves straight on to the next
								// character.
								continue ;
							}
							TextWord word = (TextWord) paraStack.pop();
							StyleRange styleRange = new StyleRange();
							styleRange.start = i ;
							styleRange.length = 1 ;
							styleRange.fontStyle = SWT.BOLD ;
							Color color ;
							if( word.getWord().equalsIgnoreCase( parenthesisSet.get( character ).toString() )  )
							{
								color = matchColor ;
								// For "(a)" with the caret at 3, i is 2 and both brackets turn
								// bold; with the caret at 1, the opener at 0 matches and both turn
								// bold as well.
								if( ( i == caretPos - 1   ) || ( word.getStartPosition() == caretPos - 1 ) )
								{
									StyleRange styleRange2 = new StyleRange();
									styleRange2.fontStyle = SWT.BOLD ;
									styleRange2.start = word.getStartPosition();
									styleRange2.length = word.getEndPosition() - word.getStartPosition();
									
									styleRange2.foreground = matchColor ;
									sqlStatementText.setStyleRange(styleRange2);
								}
								else
									styleRange.fontStyle = SWT.NORMAL;
							}
							else
							{
								color = noMatchColor ;
								styleRange.fontStyle = SWT.NORMAL;
								// The opener goes back on the stack so a later correct closer can
								// still match it: in "(])" the ] is grey and the ) pairs with the
								// (.
								paraStack.push( word );
							}
							
							
							styleRange.foreground = color ;
							sqlStatementText.setStyleRange(styleRange);
						}
					}
				}
				
			}
		}
	}
	
	
	
}
