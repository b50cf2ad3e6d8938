// Stand-in for the SlimAdapter library (net.idik.lib.slimadapter), which no registry here serves:
// only the members this app calls, written from its calls.
package net.idik.lib.slimadapter

/**
 * The library's extended adapter; this app uses only what it shares with SlimAdapter.
 */
class SlimAdapterEx : SlimAdapter()
