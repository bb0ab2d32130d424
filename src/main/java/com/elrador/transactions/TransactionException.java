/*
 * Unchecked exception that an operation throws to abort its transaction.
 */
package com.elrador.transactions;

public class TransactionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
