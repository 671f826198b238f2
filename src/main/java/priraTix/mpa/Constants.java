package priraTix.mpa;

/* Header values of ISO/IEC 11172-3, 2.4.2.3 */
interface Constants {
    /* mode 0 is stereo, 1 joint stereo, 2 dual channel and 3 single channel */
    int MODE_MONO = 3;
}
