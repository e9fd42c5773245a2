package com.nornevex.nornevex.adapter

/**
 * Handed to PatientAdapter by its host, which keeps it.
 */
interface OnClecks
