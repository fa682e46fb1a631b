package eu.elnerex.mapi.core.payment;

public enum COFRTF {
    I, E
}
