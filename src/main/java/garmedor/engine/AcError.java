package garmedor.engine;

/** A back-end refused or was unreachable — the message is shown to the operator, worded for them. */
class AcError extends Exception { AcError(String m) { super(m); } }
